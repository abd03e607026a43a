// Stand-in for the publisher SDK's rating prompt (the SDK is not served): rating the app marks the
// current version rated in bfgSettings; a significant event is logged.
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.util.Log;

public class bfgRating
{
    private static final bfgRating s_instance = new bfgRating();

    public static bfgRating sharedInstance()
    {
        return s_instance;
    }

    public void mainMenuRateApp()
    {
        Log.d("bfgRating", "mainMenuRateApp");
        bfgSettings.setBoolean("kbfgRatingRatedCurrentVersion", true);
    }

    public void userDidSignificantEvent(Activity activity)
    {
        Log.d("bfgRating", "userDidSignificantEvent");
    }
}
