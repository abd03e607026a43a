// Stand-in for the publisher SDK's analytics (the SDK is not served): it logs each event with its value.
package com.bigfishgames.bfglib.bfgreporting;

import android.util.Log;

public class bfgReporting
{
    private static final bfgReporting s_instance = new bfgReporting();

    public static bfgReporting sharedInstance()
    {
        return s_instance;
    }

    public void logData(int event, String value)
    {
        Log.d("bfgReporting", "logData " + event + " " + value);
    }
}
