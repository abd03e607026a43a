/*
 * Runs the app as a whole without a device. It starts a local server that always answers with a
 * 200 reply of 200000 zero bytes, puts the phone on Wi-Fi and points the expansion address at the
 * server. It then launches MainActivity and makes one pass through the native game's calls,
 * printing each answer after the Android log. This is a demonstration rather than a set of
 * assertions.
 */
package com.dorrelio.cityoffog;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The start (mvn -q test -Dtest=Start): Android's part, done by Robolectric, launches MainActivity from
 * the manifest (create, start, resume, then pause, stop, destroy); in between, the native game's part
 * calls jniBridge. It prints the app's log and each answer. The phone is on Wi-Fi, and the expansion
 * file's address, which Google Play would hand over, points at a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    private static void answer(String call, Object value)
    {
        System.out.println("jniBridge." + call + " -> " + value);
    }

    @Test
    public void run() throws Exception
    {
        // Sends Robolectric's log output to standard output so that it appears between the printed
        // answers.
        ShadowLog.stream = System.out;
        final byte[] expansion = new byte[200000];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/main.obb", exchange -> {
            // The reply ignores any Range header and always sends the whole body, so the download
            // starts over on every attempt.
            exchange.sendResponseHeaders(200, expansion.length);
            exchange.getResponseBody().write(expansion);
            exchange.close();
        });
        server.start();
        Host.setMetaData("expansion_url", "http://localhost:" + server.getAddress().getPort() + "/main.obb");
        ShadowEnvironment.addExternalDir("sdcard");
        Host.setWiFi(true);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        answer("networkIsInternetReachable()", jniBridge.networkIsInternetReachable());
        answer("isNetworkReachable()", jniBridge.isNetworkReachable());
        answer("getDownloadStatus()", jniBridge.getDownloadStatus());
        answer("beginDownload()", jniBridge.beginDownload());
        // No time limit: the loop ends only when the download completes or fails.
        while (jniBridge.getDownloadStatus() == KanjiGoogleDownloadActivity.DOWNLOAD_STATUS_DOWNLOADING)
        {
            Thread.sleep(10);
        }
        answer("getDownloadStatus()", jniBridge.getDownloadStatus());
        answer("getDownloadSize()", jniBridge.getDownloadSize());
        answer("getDownloadTotalSize()", jniBridge.getDownloadTotalSize());
        jniBridge.purchaseFullGame();
        jniBridge.reportGameEvent("12", "level 1");
        jniBridge.startLoadingAnim();
        jniBridge.stopLoadingAnim();
        answer("canShowNewsletter()", jniBridge.canShowNewsletter());
        answer("isGameRated()", jniBridge.isGameRated());
        answer("needToGoToMainMenu()", jniBridge.needToGoToMainMenu());
        jniBridge.beginAds();
        jniBridge.showMoreGames();
        jniBridge.beginAds();
        jniBridge.endAds();
        // Runs the work that the calls above posted to the main looper, so it takes effect before
        // the activity is torn down.
        shadowOf(Looper.getMainLooper()).idle();

        controller.pause().stop().destroy();
        server.stop(0);
    }
}
