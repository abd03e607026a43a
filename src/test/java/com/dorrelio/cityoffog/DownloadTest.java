/*
 * Exercises the expansion download end to end against a local HTTP server that serves 300000
 * seeded random bytes and supports "Range: bytes=N-". The server sends the first half, then blocks
 * on a latch. This lets a test pause mid-transfer and check that the next request asks only for
 * the rest. Each test gets a fresh external directory and points the "expansion_url" meta-data at
 * the server before MainActivity is launched, and progress is read through jniBridge.
 */
package com.dorrelio.cityoffog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** The expansion download, driven through jniBridge as the native game's download screen does. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    /**
     * Shared by all tests; setUp refills it from a fixed seed, so every run serves the same bytes.
     */
    private static final byte[] EXPANSION = new byte[300000];
    private static final int HALF = EXPANSION.length / 2;

    /** The server sends the first half, then holds the rest until this is released. */
    private final CountDownLatch m_rest = new CountDownLatch(1);
    /**
     * Records each request's Range header, with "null" for none, in arrival order; a thread-safe
     * list because requests are handled on the server's pool threads.
     */
    private final List<String> m_ranges = new CopyOnWriteArrayList<String>();
    private HttpServer m_server;
    private ActivityController<MainActivity> m_controller;

    @Before
    public void setUp() throws IOException
    {
        new Random(7).nextBytes(EXPANSION);
        // Port 0 lets the system pick a free port; the tests read it back from getAddress.
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.setExecutor(Executors.newCachedThreadPool());
        m_server.createContext("/main.obb", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Strips everything but digits, so "bytes=150000-" gives 150000; without a header the
            // reply starts at 0.
            int from = (range == null) ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            m_ranges.add(String.valueOf(range));
            // Answers 206 only when a range was asked for, with the length of the bytes left from
            // that offset.
            exchange.sendResponseHeaders(range == null ? 200 : 206, EXPANSION.length - from);
            try (OutputStream out = exchange.getResponseBody())
            {
                // Only a reply that starts before the half pauses there; a resumed request from
                // 150000 sends its 150000 bytes at once.
                if (from < HALF)
                {
                    out.write(EXPANSION, from, HALF - from);
                    out.flush();
                    m_rest.await();
                }
                out.write(EXPANSION, Math.max(from, HALF), EXPANSION.length - Math.max(from, HALF));
            }
            catch (IOException | InterruptedException e) {} // the app stopped reading
        });
        m_server.start();
        ShadowEnvironment.addExternalDir("sdcard" + System.nanoTime()); // Robolectric keeps one base for all tests
        Host.setMetaData("expansion_url", "http://localhost:" + m_server.getAddress().getPort() + "/main.obb");
        m_controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown()
    {
        // Releases a handler still held at the half so its pool thread can finish before the
        // server stops.
        m_rest.countDown();
        m_controller.pause().stop().destroy();
        m_server.stop(0);
    }

    /**
     * Polls for up to about 10 seconds (1000 times 10 ms) and returns early once the status leaves
     * DOWNLOADING.
     */
    private static void waitWhileDownloading() throws InterruptedException
    {
        for (int i = 0; i < 1000 && jniBridge.getDownloadStatus() == KanjiGoogleDownloadActivity.DOWNLOAD_STATUS_DOWNLOADING; i++)
        {
            Thread.sleep(10);
        }
    }

    private static int statusChanges()
    {
        // Counts the view event that MainActivity logs for each status change; a full download
        // gives two, DOWNLOADING and then COMPLETED or FAILED.
        return Collections.frequency(Host.logs("KanjiGLSurfaceView"), "onUserEvent 250000");
    }

    private File expansionFile()
    {
        // The name getExpansionFile builds for version code 1 in this package.
        return new File(m_controller.get().getObbDir(), "main.1.com.dorrelio.cityoffog.obb");
    }

    @Test
    public void wholeDownloadOnWiFiCompletesAndStaysCompleted() throws Exception
    {
        m_rest.countDown();
        Host.setWiFi(true);
        assertEquals("1", jniBridge.beginDownload());
        waitWhileDownloading();

        assertEquals(Integer.valueOf(KanjiGoogleDownloadActivity.DOWNLOAD_STATUS_COMPLETED), jniBridge.getDownloadStatus());
        assertArrayEquals(EXPANSION, Files.readAllBytes(expansionFile().toPath()));
        assertEquals(Integer.valueOf(EXPANSION.length), jniBridge.getDownloadSize());
        assertEquals(Integer.valueOf(EXPANSION.length), jniBridge.getDownloadTotalSize());
        assertTrue(jniBridge.getCurrentDownloadSpeed() > 0);
        // Nothing is left once current equals total, so the remaining time is 0.
        assertEquals(Integer.valueOf(0), jniBridge.getDownloadTimeRemaining());
        assertEquals(2, statusChanges());

        // A later launch finds the whole file: completed from the start, with no callback.
        m_controller.pause().stop().destroy();
        ShadowLog.clear();
        m_controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Integer.valueOf(KanjiGoogleDownloadActivity.DOWNLOAD_STATUS_COMPLETED), jniBridge.getDownloadStatus());
        // The new onCreate finds the renamed file and sets COMPLETED directly, without calling the
        // status callback.
        assertEquals(0, statusChanges());
    }

    @Test
    public void stopThenBeginAgainGoesOnFromWhatArrived() throws Exception
    {
        Host.setWiFi(true);
        jniBridge.beginDownload();
        // Waits until the first half has arrived; the server holds the rest, so exactly 150000
        // bytes are on disk when the pause happens.
        for (int i = 0; i < 1000 && jniBridge.getDownloadSize() < HALF; i++)
        {
            Thread.sleep(10);
        }
        assertTrue(jniBridge.getCurrentDownloadSpeed() > 0);
        jniBridge.stopDownload();
        assertEquals(Integer.valueOf(KanjiGoogleDownloadActivity.DOWNLOAD_STATUS_PAUSED), jniBridge.getDownloadStatus());
        // The released first reply finishes on the server, but the paused thread writes none of
        // it.
        m_rest.countDown();

        assertEquals("1", jniBridge.beginDownload());
        waitWhileDownloading();
        assertEquals(Integer.valueOf(KanjiGoogleDownloadActivity.DOWNLOAD_STATUS_COMPLETED), jniBridge.getDownloadStatus());
        assertArrayEquals(EXPANSION, Files.readAllBytes(expansionFile().toPath()));
        // The second request asks for the range after the kept half, which proves the transfer
        // went on instead of starting over.
        assertEquals("bytes=" + HALF + "-", m_ranges.get(1));
    }

    @Test
    public void withoutWiFiNothingStarts()
    {
        // Without Wi-Fi jniBridge answers "0", and the empty range list shows that no request
        // reached the server.
        assertEquals("0", jniBridge.beginDownload());
        assertEquals(Integer.valueOf(KanjiGoogleDownloadActivity.DOWNLOAD_STATUS_IDLE), jniBridge.getDownloadStatus());
        assertEquals(0, statusChanges());
        assertTrue(m_ranges.isEmpty());
    }

    @Test
    public void failedConnectionReportsFailed() throws Exception
    {
        // No context serves this path, so the server answers 404; HttpURLConnection throws when
        // the body is read, which ends in FAILED.
        Host.setMetaData("expansion_url", "http://localhost:" + m_server.getAddress().getPort() + "/missing");
        Host.setWiFi(true);
        jniBridge.beginDownload();
        waitWhileDownloading();
        assertEquals(Integer.valueOf(KanjiGoogleDownloadActivity.DOWNLOAD_STATUS_FAILED), jniBridge.getDownloadStatus());
        assertEquals(2, statusChanges());
    }
}
