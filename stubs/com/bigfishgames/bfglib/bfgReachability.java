// Stand-in for the publisher SDK's reachability (a working replacement; the SDK is not served): Android's
// ConnectivityManager, through bfgManager's parent activity. Status 0 is not reachable.
package com.bigfishgames.bfglib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class bfgReachability
{
    public static final int NOT_REACHABLE = 0;
    public static final int REACHABLE_VIA_WIFI = 1;
    public static final int REACHABLE_VIA_WWAN = 2;

    private final boolean m_localWiFiOnly;

    private bfgReachability(boolean localWiFiOnly)
    {
        m_localWiFiOnly = localWiFiOnly;
    }

    public static bfgReachability reachabilityForLocalWiFi()
    {
        return new bfgReachability(true);
    }

    public static bfgReachability reachabilityForInternetConnection()
    {
        return new bfgReachability(false);
    }

    public int currentReachabilityStatus()
    {
        ConnectivityManager manager = (ConnectivityManager)bfgManager.getParentViewController().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected())
        {
            return NOT_REACHABLE;
        }
        if (network.getType() == ConnectivityManager.TYPE_WIFI)
        {
            return REACHABLE_VIA_WIFI;
        }
        return m_localWiFiOnly ? NOT_REACHABLE : REACHABLE_VIA_WWAN;
    }
}
