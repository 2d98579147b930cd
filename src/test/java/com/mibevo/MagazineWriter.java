/*
 * Builds a whole magazine file in memory for tests. The caller sets the public header fields and
 * adds library items, pages, articles and groups, each of which returns its index. build then
 * writes the header, an index block, and one offset table per list. Every entry is a Block lambda,
 * so its bytes are produced only inside build, and fields those lambdas read, such as version,
 * take their value at build time, not at add time. Out can patch an int afterwards, which is how
 * each offset is filled in once the content it points to is written.
 */
package com.mibevo;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes magazine files in the reader's format, for the tests and the sample data of stubs/.
 * Library items, pages, articles and groups are numbered in the order they are added.
 */
public class MagazineWriter {
    /**
     * One piece of content that writes itself at the current end of an Out. Blocks are kept in
     * lists and run in order by build.
     */
    public interface Block {
        void write(Out out);
    }

    /** Little-endian output whose ints can be set again once their value is known. */
    public static class Out {
        /**
         * The array grows as needed; mSize, not the array length, marks the end of the data.
         */
        private byte[] mBytes = new byte[4096];
        private int mSize;

        public int pos() {
            return mSize;
        }

        public Out raw(byte[] data) {
            if (mSize + data.length > mBytes.length) {
                // Grows to twice the size, or to exactly what is needed when that is more: 4096
                // bytes holding 4000, plus a 10000-byte write, grows to 14000.
                mBytes = Arrays.copyOf(mBytes, Math.max(mBytes.length * 2, mSize + data.length));
            }
            System.arraycopy(data, 0, mBytes, mSize, data.length);
            mSize += data.length;
            return this;
        }

        public Out i(int... values) {
            for (int value : values) {
                // Low byte first, so 0x01020304 is written as 04 03 02 01.
                raw(new byte[] {(byte)value, (byte)(value >> 8), (byte)(value >> 16), (byte)(value >> 24)});
            }
            return this;
        }

        public Out s(String text) {
            // The count is of UTF-8 bytes, so an accented letter such as ó counts as 2.
            return data(text.getBytes(StandardCharsets.UTF_8));
        }

        public Out data(byte[] data) {
            // Count first, then the bytes; an empty array is just four zero bytes.
            return i(data.length).raw(data);
        }

        /**
         * Overwrites four bytes by moving the end back to at and then restoring it. at must leave
         * four already-written bytes after it.
         */
        void set(int at, int value) {
            int size = mSize;
            mSize = at;
            i(value);
            mSize = size;
        }
    }

    /**
     * Inner class, so slider reads the writer's version when the page is built.
     */
    public class Page implements Block {
        final List<Block> mObjects = new ArrayList<>();
        final String mId;
        final int mWidth, mHeight;
        final float mMaxZoom;

        Page(String id, int width, int height, float maxZoom) {
            mId = id;
            mWidth = width;
            mHeight = height;
            mMaxZoom = maxZoom;
        }

        /** An object of the given type over the rectangle; rest writes its own fields. */
        public Page object(int type, String id, int x, int y, int w, int h, boolean visible, Block rest) {
            mObjects.add(out -> {
                // The common head of every object: type, id, the rectangle, a constant 1, then
                // visible as 1 or 0. rest follows straight after.
                out.i(type).s(id).i(x, y, w, h, 1, visible ? 1 : 0);
                rest.write(out);
            });
            return this;
        }

        public Page pdf(String id, int libraryIndex) {
            // Type 4 covers the whole page, from 0,0 at the page's width and height.
            return object(4, id, 0, 0, mWidth, mHeight, true, out -> out.i(libraryIndex));
        }

        public Page image(String id, int x, int y, int w, int h, int libraryIndex) {
            return object(2, id, x, y, w, h, true, out -> out.i(libraryIndex));
        }

        public Page video(String id, int x, int y, int w, int h, int libraryIndex) {
            return object(3, id, x, y, w, h, true, out -> out.i(libraryIndex));
        }

        /** A button whose event takes a text: 1 page, 2 web page, 6 visibility, 7 slider, 8 group. */
        public Page button(String id, int x, int y, int icon, int event, String target) {
            return object(1, id, x, y, 40, 40, true, out -> out.i(icon, event).s(target));
        }

        /** A button whose event takes a library item: 3 video, 4 image, 5 sound. */
        public Page button(String id, int x, int y, int icon, int event, int target) {
            return object(1, id, x, y, 40, 40, true, out -> out.i(icon, event, target));
        }

        public Page slider(String id, int x, int y, int w, int h, int mode, int orientation, int... icons) {
            return object(5, id, x, y, w, h, true, out -> {
                // Icon count, the icons and mode; then orientation, only from version 2; then a
                // closing 0.
                out.i(icons.length).i(icons).i(mode);
                if (version >= 2) {
                    out.i(orientation);
                }
                out.i(0);
            });
        }

        @Override
        public void write(Out out) {
            // The zoom goes as its raw float bits, the same four bytes that a little-endian
            // getFloat reads back.
            out.s(mId).i(mWidth, mHeight).i(Float.floatToIntBits(mMaxZoom)).i(mObjects.size());
            for (Block object : mObjects) {
                object.write(out);
            }
        }
    }

    /**
     * Several blocks write extra fields only from a certain version on, checked against this value
     * during build.
     */
    public int version = 7;
    public String id = "revista";
    public String homePage = "";
    public String logoLink = "http://www.kiosco.example/";
    public int indexBar = 1, tableOfContents = 1, search = 1, bookmark = 1, home = 1;
    public int color = 0x204060;
    /**
     * Empty by default, which writes only a zero length for each.
     */
    public byte[] music = {}, pageSound = {}, background = {}, about = {}, logo = {};
    public int root = 0;

    private final List<Block> mLibrary = new ArrayList<>();
    private final List<Page> mPages = new ArrayList<>();
    private final List<Block> mArticles = new ArrayList<>();
    private final List<Block> mGroups = new ArrayList<>();

    /** A PNG of one colour. */
    public static byte[] png(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            // Rethrown unchecked so the Block lambdas can call it.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A library item written by item; its index. */
    public int add(Block item) {
        mLibrary.add(item);
        // The index in the library table, which is the number that pages and buttons refer to.
        return mLibrary.size() - 1;
    }

    /** Image item (type 1), at full, half and quarter size in tiles of 256 pixels. */
    public int image(String name, int width, int height, int rgb) {
        return add(out -> tiles(out.i(1).s(name), width, height, rgb));
    }

    /** PDF page item (type 4): an image with the page's text. */
    public int pdfPage(String name, int width, int height, int rgb, String text) {
        // The zero bytes after the text are sized by its char count, not by its UTF-8 length.
        return add(out -> tiles(out.i(4).s(name), width, height, rgb).s(text).raw(new byte[text.length() * 16]));
    }

    private static Out tiles(Out out, int width, int height, int rgb) {
        // The number of scales that follow: full, 1/2 and 1/4.
        out.i(3);
        for (int scale = 1; scale <= 4; scale *= 2) {
            int w = width / scale, h = height / scale;
            // Tiles are 256 pixels, with smaller ones at the right and bottom edges. 600 by 300
            // gives 3 by 2 tiles, of widths 256, 256, 88 and heights 256, 44; 300 by 150 gives 2
            // by 1; 150 by 75 gives one tile.
            int cols = (w + 255) / 256, rows = (h + 255) / 256;
            out.i(cols, rows);
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    int tw = Math.min(256, w - c * 256), th = Math.min(256, h - r * 256);
                    out.i(tw, th).data(png(tw, th, rgb));
                }
            }
        }
        return out;
    }

    /** Icon item (type 5): from version 7 at 128 and 32 pixels, before it one image. */
    public int icon(String name, int rgb) {
        byte[] large = png(128, 128, rgb), small = png(32, 32, rgb);
        return add(out -> {
            out.i(5).s(name);
            // Before version 7 only the large image is written, as plain data.
            if (version < 7) {
                out.data(large);
                return;
            }
            // The offset of the large image's length prefix: past the count (4) and two entries of
            // three ints (24). The small image starts 4 + large.length after it. These offsets are
            // absolute in the file, because the whole file is one Out.
            int at = out.pos() + 4 + 2 * 12;
            out.i(2).i(at, 128, 128).i(at + 4 + large.length, 32, 32).data(large).data(small);
        });
    }

    /** Sound (type 2) or video (type 3) item. */
    public int media(int type, String name, byte[] data) {
        // Type 2 is tagged mp3, and any other type mp4.
        return add(out -> out.i(type).s(name).s(type == 2 ? "mp3" : "mp4").data(data));
    }

    public Page page(String id, int width, int height, float maxZoom) {
        // Pages return no index; their place in mPages is the index that articles list.
        Page page = new Page(id, width, height, maxZoom);
        mPages.add(page);
        return page;
    }

    public int article(String name, boolean startLeft, boolean pagesVertical, int... pages) {
        // Name, an empty string, the two flags, then the page count and the page indexes.
        mArticles.add(out -> out.s(name).s("").i(startLeft ? 1 : 0, pagesVertical ? 1 : 0, pages.length).i(pages));
        return mArticles.size() - 1;
    }

    public int group(String name, boolean articlesHorizontal, int... articles) {
        mGroups.add(out -> {
            out.s(name);
            // The flag exists only from version 4; before that, the article count follows the name
            // directly.
            if (version >= 4) {
                out.i(articlesHorizontal ? 1 : 0);
            }
            out.i(articles.length).i(articles);
        });
        return mGroups.size() - 1;
    }

    private static int table(Out out, List<? extends Block> blocks) {
        // Writes the count and one zero slot per block, then each block, patching its slot with
        // the block's start. Two blocks at 100 put the count at 100, the slots at 104 and 108, and
        // the first block at 112. Returns the table's start.
        int start = out.pos();
        out.i(blocks.size()).i(new int[blocks.size()]);
        for (int k = 0; k < blocks.size(); k++) {
            out.set(start + 4 + 4 * k, out.pos());
            blocks.get(k).write(out);
        }
        return start;
    }

    public byte[] build() {
        Out out = new Out();
        out.i(version).s(id).s("Revista " + id).s("Descripción").s("2026-01-01");
        if (version >= 5) {
            // This extra int is written only from version 5.
            out.i(0);
        }
        out.i(1, indexBar, 1, tableOfContents, search, bookmark, home);
        if (version >= 3) {
            out.s(homePage);
        }
        // The three bytes of color, highest first, then a byte of 255.
        out.raw(new byte[] {(byte)(color >> 16), (byte)(color >> 8), (byte)color, (byte)255});
        // An empty data block, then the five media arrays as length-prefixed data.
        out.data(new byte[0]).data(music).data(pageSound).data(background).data(about).data(logo);
        out.s(logoLink).i(root);
        // Five offset slots, each patched once its table is written.
        int indexes = out.pos();
        out.i(0, 0, 0, 0, 0);
        // Slot order differs from write order. Previews go in slot 0, the library in 1, groups in
        // 2, articles in 3 and pages in 4, while the tables are written as library, pages,
        // previews, articles, groups.
        out.set(indexes + 4, table(out, mLibrary));
        out.set(indexes + 16, table(out, mPages));
        List<Block> previews = new ArrayList<>();
        for (Page page : mPages) {
            // One grey preview per page at a tenth of its size, in page order: a 600 by 400 page
            // gives 60 by 40.
            byte[] preview = png(page.mWidth / 10, page.mHeight / 10, 0x808080);
            previews.add(o -> o.data(preview));
        }
        out.set(indexes, table(out, previews));
        out.set(indexes + 12, table(out, mArticles));
        out.set(indexes + 8, table(out, mGroups));
        // Cut to the written length, because the buffer is usually larger.
        return Arrays.copyOf(out.mBytes, out.mSize);
    }

    public File write(File file) throws IOException {
        Files.write(file.toPath(), build());
        return file;
    }
}
