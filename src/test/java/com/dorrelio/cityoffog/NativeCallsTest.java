package com.dorrelio.cityoffog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The native game's other calls into jniBridge (web pages: WebPageTest), with MainActivity launched from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class NativeCallsTest
{
    private ActivityController<MainActivity> m_controller;

    @Before
    public void setUp()
    {
        m_controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Cleared after launch so that the log lists below hold only what the test's own calls
        // produced.
        ShadowLog.clear();
    }

    @After
    public void tearDown()
    {
        // jniBridge's state is static: leave no ads or spinner to the next test.
        jniBridge.endAds();
        jniBridge.stopLoadingAnim();
        m_controller.pause().stop().destroy();
    }

    @Test
    public void mainMenuTapIsReportedOnce()
    {
        // The flag is raised by the main-menu notification and consumed when read, so a second
        // read gives "0" again.
        assertEquals("0", jniBridge.needToGoToMainMenu());
        NSNotificationCenter.defaultCenter().postNotification("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
        assertEquals("1", jniBridge.needToGoToMainMenu());
        assertEquals("0", jniBridge.needToGoToMainMenu());
    }

    @Test
    public void adsStartAndStopOnceAndRestartAfterMoreGames()
    {
        jniBridge.beginAds();
        jniBridge.beginAds();
        jniBridge.showMoreGames();
        jniBridge.beginAds();
        jniBridge.endAds();
        jniBridge.endAds();
        // A second beginAds while ads run adds nothing; showMoreGames stops the ads before showing
        // its page, so the next beginAds starts them again, and a second endAds adds nothing.
        assertEquals(Arrays.asList("startAds 2", "stopAds", "showMoreGames", "startAds 2", "stopAds"), Host.logs("bfgManager"));
    }

    @Test
    public void gameIsRatedOnceRatedOrDeclined()
    {
        assertEquals("0", jniBridge.isGameRated());
        jniBridge.rateGameImmediately();
        // Rating at once marks the game as rated; the significant event is still passed on
        // afterwards.
        assertEquals("1", jniBridge.isGameRated());
        jniBridge.userDidSignificantEvent();
        assertEquals(Arrays.asList("mainMenuRateApp", "userDidSignificantEvent"), Host.logs("bfgRating"));
    }

    @Test
    public void declinedRatingCountsAsRated()
    {
        bfgSettings.setBoolean("kbfgRatingDeclinedToRate", true); // as the SDK's prompt records a decline
        assertEquals("1", jniBridge.isGameRated());
    }

    @Test
    public void newsletterIsShownOnce()
    {
        // "1" before the newsletter is shown and "0" after, so it is offered only once.
        assertEquals("1", jniBridge.canShowNewsletter());
        jniBridge.showNewsletter();
        assertEquals("0", jniBridge.canShowNewsletter());
    }

    @Test
    public void gameEventsReachTheirReports()
    {
        // Ids 0 to 14 are sent with the values "v0" to "v14". The list below shows that ids 0 to
        // 13 each reach their own report, passing the value only for some of them and a fixed
        // "paywall" for id 1, while id 14 only leaves a Kanji log line.
        for (int id = 0; id <= 14; id++)
        {
            jniBridge.reportGameEvent(String.valueOf(id), "v" + id);
        }
        jniBridge.reportPurchase("full");
        assertEquals(Arrays.asList("logRateMainMenuCanceled null", "logPurchasePayWallShown paywall", "logMainMenuShown null",
                "logOptionsShown null", "logPurchaseMainMenuShown null", "logMiniGameStart v5", "logMiniGameFinished v6",
                "logMiniGameSkipped v7", "logAchievementEarned v8", "logGameHintRequested null", "logPurchaseMainMenuClosed null",
                "logPurchasePayWallClosed null", "logLevelStart v12", "logLevelFinished v13"), Host.logs("bfgGameReporting"));
        assertEquals(Arrays.asList("unreported game event: 14", "purchased, type: full"), Host.logs("Kanji"));
        assertEquals(Arrays.asList("logData 40 full"), Host.logs("bfgReporting"));
    }

    @Test
    public void loadingSpinnerIsAddedOnceAndRemoved()
    {
        RelativeLayout layout = (RelativeLayout)m_controller.get().view.getParent();
        jniBridge.startLoadingAnim();
        jniBridge.startLoadingAnim();
        // The second start adds no second spinner, so the layout holds the GL view plus one
        // ProgressBar.
        assertEquals(2, layout.getChildCount());
        View spinner = layout.getChildAt(1);
        assertTrue(spinner instanceof ProgressBar);
        jniBridge.stopLoadingAnim();
        assertEquals(1, layout.getChildCount());
        jniBridge.startLoadingAnim();
        // After a stop, the next start creates a new ProgressBar instead of re-adding the old one.
        assertNotSame(spinner, layout.getChildAt(1));
    }

    @Test
    public void networkReachability() throws Exception
    {
        // The expected answer depends on the machine running the test: it is 1 only when some
        // interface has a non-loopback IPv4 address.
        boolean ipv4 = false;
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
        {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
            {
                ipv4 |= address instanceof Inet4Address && !address.isLoopbackAddress();
            }
        }
        assertEquals(Integer.valueOf(ipv4 ? 1 : 0), jniBridge.networkIsInternetReachable());
        // "0" on Robolectric's default network and "1" once Wi-Fi is active.
        assertEquals("0", jniBridge.isNetworkReachable());
        Host.setWiFi(true);
        assertEquals("1", jniBridge.isNetworkReachable());
    }

    @Test
    public void photoIsSentToTheMediaStore() throws Exception
    {
        // Private: the native game calls them through JNI.
        Method getPhotoPath = jniBridge.class.getDeclaredMethod("getPhotoPath");
        Method saveImageAsPhoto = jniBridge.class.getDeclaredMethod("saveImageAsPhoto", String.class);
        getPhotoPath.setAccessible(true);
        saveImageAsPhoto.setAccessible(true);

        // Invoked with a null target because both methods are static.
        String folder = (String)getPhotoPath.invoke(null);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(), folder);
        File photo = new File(folder, "Shot.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[123]);
        saveImageAsPhoto.invoke(null, photo.getPath());
        // A bare name that points at no existing file adds no insert, so only one row is expected
        // below.
        saveImageAsPhoto.invoke(null, "bare.jpg");

        // The row as the app sends it; Robolectric's media provider then refuses its "_data" column,
        // as scoped storage does, and the app logs that.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(m_controller.get().getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals(Long.valueOf(123), values.getAsLong(MediaStore.Images.Media.SIZE));
        assertEquals(photo.getPath(), values.getAsString("_data"));
        // The bucket id is the hash of the lower-cased folder path, and the display name is the
        // lower-cased folder name.
        assertEquals(Integer.valueOf(folder.toLowerCase().hashCode()), values.getAsInteger(MediaStore.Images.ImageColumns.BUCKET_ID));
        assertEquals(photo.getParentFile().getName().toLowerCase(), values.getAsString(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
        List<String> kanji = Host.logs("Kanji");
        assertTrue(kanji.get(kanji.size() - 1).startsWith("exception while saving the image"));
    }
}
