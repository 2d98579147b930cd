/*
 * Runs the web connector's download item against local servers and waits for its error or finish
 * callback. The test class itself serves as both the item callback and the connector callback.
 * serve starts a loopback HttpServer with a per-test answer and records each request's query.
 * fetch asks the shared connector for item 7, optionally points it at a file with a resume option,
 * starts it and blocks on mEnded. The idle timer states the connector reports are gathered in
 * mIdleTimer and compared after the item has left the connector.
 */
package com.mibevo.hktgeneral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kiosco.KioscoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HKTWebConnectorItemTest implements HKTWebConnectorItem.HKTWebConnectorItemCallback, HKTWebConnector.HKTWebConnectorCallback {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * setUp fills this with (byte)(i * 7), which repeats only every 256 bytes, so a chunk written
     * at the wrong offset changes the file's contents.
     */
    private final byte[] mBody = new byte[100000];
    private final List<String> mRequests = new ArrayList<>();
    /**
     * The connector's callbacks may add to this list while the test thread polls it, hence a
     * copy-on-write list.
     */
    private final List<Boolean> mIdleTimer = new CopyOnWriteArrayList<>();
    /**
     * Has a count of one, so the first error or finish callback of a test releases fetch.
     */
    private final CountDownLatch mEnded = new CountDownLatch(1);
    private String mEnd;
    private HttpServer mServer;

    interface Answer {
        void answer(HttpExchange exchange) throws IOException;
    }

    @Before
    public void setUp() {
        for (int i = 0; i < mBody.length; i++) {
            mBody[i] = (byte)(i * 7);
        }
        // The connector is a single shared instance, so each test registers itself as its callback
        // before any item starts.
        HKTWebConnector.getInstance().setCallback(this);
    }

    private String serve(Answer answer) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            mRequests.add(exchange.getRequestURI().getQuery());
            answer.answer(exchange);
            exchange.close();
        });
        mServer.start();
        // The query a=1 lets the resumed request be checked for an offset parameter appended after
        // it.
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/file?a=1";
    }

    @After
    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    private HKTWebConnectorItem fetch(String url, File file, String resumeOption) throws Exception {
        // 7 is the item id; the text test later polls getWebConnectorItem(7) to see when the item
        // leaves the connector.
        HKTWebConnectorItem item = HKTWebConnector.getInstance().createWebConnector(url, 7, this);
        if (file != null) {
            item.saveToFile(file, resumeOption);
        }
        item.start();
        // Fails the test after 20 s instead of hanging when neither end callback fires.
        assertTrue(mEnded.await(20, TimeUnit.SECONDS));
        return item;
    }

    /** The item leaves the connector just after its last callback. */
    private void idleTimerCalls(Boolean... calls) throws InterruptedException {
        // Polls at most 500 times every 10 ms, about 5 s, and stops as soon as enough idle timer
        // calls have arrived.
        for (int i = 0; i < 500 && mIdleTimer.size() < calls.length; i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of(calls), mIdleTimer);
    }

    @Test
    public void checksumMismatchIsRetriedThenGivenUp() throws Exception {
        String url = serve(exchange -> {
            // This Content-MD5 never matches the body, so every attempt fails its checksum.
            exchange.getResponseHeaders().set("Content-MD5", "0123");
            exchange.sendResponseHeaders(200, mBody.length);
            exchange.getResponseBody().write(mBody);
        });
        File file = folder.newFile();
        HKTWebConnectorItem item = fetch(url, file, null);

        assertEquals("error", mEnd);
        // The first attempt plus 30 retries makes the 31 requests checked next, and the file is
        // deleted after the last failure.
        assertEquals(30, item.getRetryCount());
        assertEquals(31, mRequests.size());
        assertFalse(file.exists());
        // The item's run reports false first, and true comes only once the item has left the
        // connector.
        idleTimerCalls(false, true);
    }

    @Test
    public void droppedDownloadResumesFromTheBytesReceived() throws Exception {
        // A raw socket server lets the test send part of a body and then close the connection with
        // a reset.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String query = request.readLine().split(" ")[1];
                    mRequests.add(query);
                    // Reads and discards the remaining request headers up to the blank line that
                    // ends them.
                    while (!request.readLine().isEmpty()) {
                    }
                    // A first request, /file?a=1, has no offset= and is served from 0; a resumed
                    // one such as ...&offset=50000 takes the number after the last '=' and is
                    // served from byte 50000.
                    int offset = query.contains("offset=") ? Integer.parseInt(query.substring(query.lastIndexOf('=') + 1)) : 0;
                    OutputStream output = socket.getOutputStream();
                    // The checksum always covers the whole body, while Content-Length counts only
                    // the bytes after the offset.
                    output.write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-MD5: " + KioscoServer.md5(mBody)
                            + "\r\nContent-Length: " + (mBody.length - offset) + "\r\n\r\n").getBytes());
                    // The first answer breaks off half way with a reset.
                    output.write(mBody, offset, offset == 0 ? mBody.length / 2 : mBody.length - offset);
                    output.flush();
                    Thread.sleep(100);
                    // SO_LINGER on with a zero timeout makes close send a reset for the first,
                    // half-sent answer; later answers close normally.
                    socket.setSoLinger(offset == 0, 0);
                    socket.close();
                }
            } catch (Exception e) {
            }
        }).start();
        File file = folder.newFile();
        HKTWebConnectorItem item = fetch("http://127.0.0.1:" + server.getLocalPort() + "/file?a=1", file, "offset");
        // Closing the listening socket makes accept throw, which ends the server thread through
        // the empty catch.
        server.close();

        assertEquals("finish", mEnd);
        assertEquals(2, mRequests.size());
        // The second request carries the resume option's name, offset, appended to the original
        // query.
        assertTrue(mRequests.get(1).startsWith("/file?a=1&offset="));
        assertArrayEquals(mBody, Files.readAllBytes(file.toPath()));
        // The resumed bytes are counted on top of the first half, so progress ends at exactly 100.
        assertEquals(100f, item.getPercent(), 0);
    }

    @Test
    public void anAddressThatDoesNotParseEndsInTheErrorCallback() throws Exception {
        // An address that does not parse still goes through all 30 retries before the error
        // callback.
        HKTWebConnectorItem item = fetch("no address", folder.newFile(), "offset");

        assertEquals("error", mEnd);
        assertEquals(30, item.getRetryCount());
    }

    @Test
    public void textFetchKeepsTheBodyAndTheIdleTimerFollowsTheItems() throws Exception {
        String url = serve(exchange -> {
            byte[] text = "{\"a\":\n1}".getBytes();
            exchange.sendResponseHeaders(200, text.length);
            exchange.getResponseBody().write(text);
        });
        // Item 8 is created but never started, so the connector is not empty when item 7 ends.
        HKTWebConnectorItem waiting = HKTWebConnector.getInstance().createWebConnector(url, 8, this);
        HKTWebConnectorItem item = fetch(url, null, null);

        // The line break inside the body is missing from getData, so lines are joined with no
        // separator.
        assertEquals("{\"a\":1}", item.getData());
        // Waits up to 5 s for item 7 to leave the connector before checking that the timer was not
        // switched back.
        for (int i = 0; i < 500 && HKTWebConnector.getInstance().getWebConnectorItem(7) != null; i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of(false), mIdleTimer);
        // Cancelling the only remaining item empties the connector, which brings the second call,
        // true.
        waiting.cancel();
        idleTimerCalls(false, true);
    }

    @Override
    public void onWebConnectorSetIdleTimer(Boolean state) {
        mIdleTimer.add(state);
    }

    @Override
    public void onWebConnectorItemUpdateUpload(HKTWebConnectorItem item) {
    }

    @Override
    public void onWebConnectorItemUpdateDownload(HKTWebConnectorItem item) {
    }

    @Override
    public void onWebConnectorItemError(HKTWebConnectorItem item) {
        mEnd = "error";
        // mEnd is set before the count down, so the test thread reads it once await returns.
        mEnded.countDown();
    }

    @Override
    public void onWebConnectorItemFinish(HKTWebConnectorItem item) {
        mEnd = "finish";
        mEnded.countDown();
    }
}
