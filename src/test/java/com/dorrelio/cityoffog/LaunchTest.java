/*
 * Launches MainActivity once and checks what startup leaves behind: the store library's parent
 * controller, a restore request for the full-game SKU, the GL view placed inside a RelativeLayout,
 * and an idle download status.
 */
package com.dorrelio.cityoffog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import com.bigfishgames.bfglib.bfgManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void launchReadsTheSkuSetsUpTheStoreAndJoinsTheBridge()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // The launched activity is registered as the store library's parent controller.
        assertEquals(activity, bfgManager.getParentViewController());
        assertTrue(Host.logs("bfgPurchase").contains("restorePurchase com.dorrelio.cityoffog.fullgame"));
        assertTrue(activity.view.getParent() instanceof RelativeLayout);
        // No transfer starts on its own at launch; the status stays idle until beginDownload.
        assertEquals(Integer.valueOf(KanjiGoogleDownloadActivity.DOWNLOAD_STATUS_IDLE), jniBridge.getDownloadStatus());

        controller.pause().stop().destroy();
    }
}
