package com.dorrelio.cityoffog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgpurchase.bfgPurchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Buying and restoring the full game, seen as the view events that the native game gets. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
    private static final String SKU = "com.dorrelio.cityoffog.fullgame";
    private ActivityController<MainActivity> m_controller;

    private void launch()
    {
        // Cleared before launch so the event list begins with the startup restore's code.
        ShadowLog.clear();
        m_controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown()
    {
        // Selling is store-wide state, so it is switched off for the next test.
        bfgPurchase.sharedInstance().setSelling(false);
        post("NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", null); // a restore lives on in the process
        m_controller.pause().stop().destroy();
    }

    private static List<String> viewEvents(String... codes)
    {
        List<String> events = new ArrayList<String>();
        for (String code : codes)
        {
            events.add("onUserEvent " + code);
        }
        return events;
    }

    private static void post(String name, Object object)
    {
        NSNotificationCenter.defaultCenter().postNotification(name, object);
    }

    @Test
    public void launchRestoresNothingWhenNothingWasBought()
    {
        launch();
        // With nothing sold, the launch reports the single code 300004.
        assertEquals(viewEvents("300004"), Host.logs("KanjiGLSurfaceView"));
    }

    @Test
    public void launchRestoresWhatTheStoreSold()
    {
        bfgPurchase.sharedInstance().setSelling(true);
        launch();
        jniBridge.purchaseFullGame();
        m_controller.pause().stop().destroy();
        // The second launch restores what the first one bought and reports 300003 instead.
        launch();
        assertEquals(viewEvents("300003"), Host.logs("KanjiGLSurfaceView"));
    }

    @Test
    public void unpaidPurchaseFails()
    {
        launch();
        jniBridge.purchaseFullGame();
        // The store is not selling, so the purchase adds 300002 after the launch's 300004.
        assertEquals(viewEvents("300004", "300002"), Host.logs("KanjiGLSurfaceView"));
    }

    @Test
    public void purchaseAsksTheUserAndCompletes()
    {
        bfgPurchase.sharedInstance().setSelling(true);
        launch();
        jniBridge.purchaseFullGame();
        assertEquals(viewEvents("300004", "300001"), Host.logs("KanjiGLSurfaceView"));
        assertTrue(Host.logs("bfgPurchase").contains("completePurchase " + SKU));
    }

    @Test
    public void otherProductSucceedingFailsAndUnaskedFailureIsSilent()
    {
        launch();
        // Success for a different product is reported with the failure code 300002, while a
        // failure for the SKU when no purchase was asked for adds nothing.
        post("NOTIFICATION_PURCHASE_SUCCEEDED", "another.product");
        post("NOTIFICATION_PURCHASE_FAILED", SKU);
        assertEquals(viewEvents("300004", "300002"), Host.logs("KanjiGLSurfaceView"));
    }

    @Test
    public void purchaseWithoutSkuFailsAtOnce()
    {
        // Without the "iap" value, the launch reports no restore code, and a purchase fails at
        // once without calling the store.
        Host.setMetaData("iap", null);
        launch();
        jniBridge.purchaseFullGame();
        assertEquals(viewEvents("300002"), Host.logs("KanjiGLSurfaceView"));
        assertEquals(Arrays.asList(), Host.logs("bfgPurchase"));
    }

    @Test
    public void promotionStartsAPurchase()
    {
        launch();
        post("BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", null);
        // The promotion starts a purchase of the configured SKU; the store refuses to sell, so it
        // ends in 300002.
        assertTrue(Host.logs("bfgPurchase").contains("beginPurchase " + SKU));
        assertEquals(viewEvents("300004", "300002"), Host.logs("KanjiGLSurfaceView"));
    }

    @Test
    public void userIdClearsARestore()
    {
        launch();
        post("NOTIFICATION_RESTORE_SUCCEEDED", SKU);
        post("NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", null);
        post("NOTIFICATION_RESTORE_COMPLETED", SKU);
        // After the user-id notification, completing the restore reports 300004 again, as a launch
        // with nothing bought does.
        assertEquals(viewEvents("300004", "300004"), Host.logs("KanjiGLSurfaceView"));
    }

    @Test
    public void activityResultAndResumeReachTheStore()
    {
        launch();
        m_controller.get().onActivityResult(7, Activity.RESULT_OK, null);
        // The request code 7 and RESULT_OK, which is -1, are forwarded to the store unchanged.
        assertTrue(Host.logs("bfgPurchase").contains("handleActivityResult 7 -1"));
        ShadowLog.clear();
        m_controller.pause().resume();
        assertTrue(Host.logs("bfgPurchase").contains("resumeUsingService"));
    }
}
