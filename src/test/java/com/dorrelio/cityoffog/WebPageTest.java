/*
 * Checks that the terms, privacy and support pages block the native game's thread until the player
 * closes them, that ads stop under each page and start again afterwards, and that the main-menu
 * observer keeps working once a page has been closed. Each page is called on its own thread while
 * the test runs the main looper, waits for the page to be logged, and then posts the close
 * notification.
 */
package com.dorrelio.cityoffog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bigfishgames.bfglib.NSNotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The terms, privacy and support pages. One launch in its own process (surefire forks per class), as
 * every launch leaves a main-menu observer behind that would hide a lost one.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest
{
    /** Shows a page from the native game's thread; once it is up and the game waits, the player closes it. */
    private static void showPage(Runnable call, String page) throws Exception
    {
        // The page call blocks, so it must run off the test thread, which keeps driving the main
        // looper.
        Thread game = new Thread(call);
        game.start();
        // Runs the main looper until the store library logs the page name, for up to about 5
        // seconds (500 times 10 ms).
        for (int i = 0; i < 500 && !Host.logs("bfgManager").contains(page); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Waits a moment to prove that the game thread is still blocked after the page appeared,
        // not merely slow to return.
        Thread.sleep(300);
        assertTrue(game.isAlive());
        NSNotificationCenter.defaultCenter().postNotification("BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED", null);
        game.join(5000);
        assertFalse(game.isAlive());
        // Runs the work posted on close, such as restarting the ads, before the next page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesWaitUntilClosedWithAdsStoppedUnderThem() throws Exception
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLog.clear();
        jniBridge.beginAds();
        showPage(jniBridge::showTerms, "showTerms");
        showPage(jniBridge::showPrivacy, "showPrivacy");
        showPage(jniBridge::showSupport, "showSupport");
        // Each page stops the ads before it opens and starts them again after it closes, ending
        // with ads running.
        assertEquals(Arrays.asList("startAds 2", "stopAds", "showTerms", "startAds 2", "stopAds", "showPrivacy", "startAds 2",
                "stopAds", "showSupport", "startAds 2"), Host.logs("bfgManager"));

        // A main-menu tap after a page was closed is still reported.
        NSNotificationCenter.defaultCenter().postNotification("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
        assertEquals("1", jniBridge.needToGoToMainMenu());

        // Without an internet connection the game does not wait.
        Host.setWiFi(false);
        // Without a connection, showTerms must return on its own; no close notification is posted
        // here.
        Thread game = new Thread(jniBridge::showTerms);
        game.start();
        game.join(5000);
        assertFalse(game.isAlive());
        controller.pause().stop().destroy();
    }
}
