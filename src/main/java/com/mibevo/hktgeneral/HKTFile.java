/*
 * Reads a magazine file through one read-only FileChannel by absolute position, so the channel's
 * own position is never used. The sequential reads all go through getSubDataFile: each reads at
 * mPos and then moves mPos past those bytes. A parser therefore calls them in the file's field
 * order and may jump with seekPos. saveSubDataToFile copies a range straight into another file
 * without loading it into memory.
 */
package com.mibevo.hktgeneral;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Reader of a magazine file. Numbers are 4-byte little-endian, a char is one unsigned byte and a
 * string is its UTF-8 byte count followed by the bytes. The read position belongs to the thread
 * that parses the file; reads at an absolute location leave it alone and may run on any thread.
 */
public class HKTFile {
    private final FileChannel mChannel;
    private int mPos;

    public HKTFile(String path) throws IOException {
        mChannel = FileChannel.open(Paths.get(path), StandardOpenOption.READ);
        mPos = 0;
    }

    /**
     * mPos moves only after the read succeeds, so a read past the end leaves the position where it
     * was.
     */
    private ByteBuffer readNext(int length) {
        ByteBuffer buffer = ByteBuffer.wrap(getSubDataFile(mPos, length)).order(ByteOrder.LITTLE_ENDIAN);
        mPos += length;
        return buffer;
    }

    public int readInt() {
        return readNext(4).getInt();
    }

    public float readFloat() {
        return readNext(4).getFloat();
    }

    public char readChar() {
        // One byte as 0 to 255: 0xE9 gives 233, not a negative value.
        return (char)(readNext(1).get() & 0xff);
    }

    /**
     * Example: the bytes 03 00 00 00 followed by three bytes give a string made from those three
     * UTF-8 bytes.
     */
    public String readExternalString() {
        int length = readInt();
        return new String(read(length), StandardCharsets.UTF_8);
    }

    public byte[] read(int length) {
        return readNext(length).array();
    }

    public int getPos() {
        return mPos;
    }

    public void seekPos(int pos) {
        mPos = pos;
    }

    /**
     * The length bytes at location; fails when the file ends before them.
     */
    public byte[] getSubDataFile(int location, int length) {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        try {
            while (buffer.hasRemaining()) {
                // A positional read may return fewer bytes than asked, so it loops from the
                // buffer's position; -1 means the file has ended.
                if (mChannel.read(buffer, location + buffer.position()) < 0) {
                    throw new IOException("magazine file ends before " + (location + length));
                }
            }
        } catch (IOException e) {
            // Reads surface failures as UncheckedIOException, so the int and string readers need
            // no throws clause.
            throw new UncheckedIOException(e);
        }
        return buffer.array();
    }

    /**
     * Copies the length bytes at location into file; a copy that fails leaves no file.
     */
    public void saveSubDataToFile(int location, int length, File file) {
        try (FileOutputStream output = new FileOutputStream(file)) {
            long done = 0;
            while (done < length) {
                // transferTo may move fewer bytes than asked, so the loop resumes from done; a
                // count of 0 is treated like end of file so the loop cannot spin.
                long count = mChannel.transferTo(location + done, length - done, output.getChannel());
                if (count <= 0) {
                    throw new IOException("magazine file ends before " + (location + length));
                }
                done += count;
            }
        } catch (IOException e) {
            // The exception is swallowed after the delete, so the caller sees a failure only as a
            // missing file.
            file.delete();
        }
    }
}
