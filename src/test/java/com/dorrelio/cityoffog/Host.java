/*
 * Test helpers that change what the app sees from Android: the active network, the application
 * meta-data and the collected log messages. They act on Robolectric's shadows of the running
 * application, so calls made before a launch shape what MainActivity reads at startup, and calls
 * made later shape what it reads next.
 */
package com.dorrelio.cityoffog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** The host's part for the start and the tests: the phone's network, the app's meta-data, the app's log. */
final class Host
{
    static List<String> logs(String tag)
    {
        // Keeps only the message text, in logging order, so tests can compare whole lists.
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Wi-Fi when true, no network when false (Robolectric's default is mobile data). */
    static void setWiFi(boolean connected)
    {
        ConnectivityManager manager = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; otherwise a connected network of type
        // TYPE_WIFI replaces the default.
        shadowOf(manager).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Sets the application meta-data that the app reads; null removes it. */
    static void setMetaData(String key, String value)
    {
        Application application = RuntimeEnvironment.getApplication();
        // Edits the package info kept by the shadow package manager, so later reads of the
        // meta-data return the new value.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData.putString(key, value);
    }
}
