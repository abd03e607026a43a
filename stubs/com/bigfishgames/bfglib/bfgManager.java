// Stand-in for the publisher SDK's manager (the SDK is not served): it keeps the parent activity, posts
// bfg_app_pause and bfg_app_resume, and only logs ads, more games and the support, privacy and terms
// pages. The SDK's browser posts BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED when the player
// closes a page, and its dashboard BFGPROMODASHBOARD_NOTIFICATION_MAINMENU on a main-menu tap.
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class bfgManager
{
    private static final String TAG = "bfgManager";
    private static final bfgManager s_instance = new bfgManager();
    private static Activity s_parentViewController = null;

    public static bfgManager sharedInstance()
    {
        return s_instance;
    }

    public static Activity getParentViewController()
    {
        return s_parentViewController;
    }

    public static void activityCreated(Activity activity)
    {
        Log.d(TAG, "activityCreated");
        s_parentViewController = activity;
    }

    public static void initializeWithActivity(Activity activity, Bundle savedInstanceState)
    {
        Log.d(TAG, "initializeWithActivity");
        s_parentViewController = activity;
    }

    public static void activityFinished(Activity activity)
    {
        Log.d(TAG, "activityFinished");
    }

    public static void destroy()
    {
        Log.d(TAG, "destroy");
    }

    public static void stop(Activity activity)
    {
        Log.d(TAG, "stop");
    }

    public static void pause(Activity activity)
    {
        Log.d(TAG, "pause");
        NSNotificationCenter.defaultCenter().postNotification("bfg_app_pause", null);
    }

    public static void resume(Activity activity)
    {
        Log.d(TAG, "resume");
        NSNotificationCenter.defaultCenter().postNotification("bfg_app_resume", null);
    }

    public static void startAds(int origin)
    {
        Log.d(TAG, "startAds " + origin);
    }

    public static void stopAds()
    {
        Log.d(TAG, "stopAds");
    }

    public void showMoreGames()
    {
        Log.d(TAG, "showMoreGames");
    }

    public void showSupport()
    {
        Log.d(TAG, "showSupport");
    }

    public void showPrivacy()
    {
        Log.d(TAG, "showPrivacy");
    }

    public void showTerms()
    {
        Log.d(TAG, "showTerms");
    }
}
