// Stand-in for the publisher SDK's screen receiver (the SDK is not served): it logs screen on and off.
package com.bigfishgames.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class bfgScreenReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("bfgScreenReceiver", intent.getAction());
    }
}
