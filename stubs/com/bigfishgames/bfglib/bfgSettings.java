// Stand-in for the publisher SDK's settings (a working replacement; the SDK is not served): the app's
// SharedPreferences, reached through bfgManager's parent activity.
package com.bigfishgames.bfglib;

import android.content.Context;
import android.content.SharedPreferences;

public class bfgSettings
{
    private static SharedPreferences preferences()
    {
        return bfgManager.getParentViewController().getSharedPreferences("bfgSettings", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue)
    {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value)
    {
        preferences().edit().putBoolean(key, value).commit();
    }
}
