// Stand-in for the publisher SDK's newsletter sign-up (the SDK is not served): showing it marks the
// newsletter sent in bfgSettings.
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.util.Log;

public class bfgSplash
{
    private static final String NEWSLETTER_SENT = "bfgSplashNewsletterSent";

    public static boolean getNewsletterSent()
    {
        return bfgSettings.getBoolean(NEWSLETTER_SENT, false);
    }

    public static void displayNewsletter(Activity activity)
    {
        Log.d("bfgSplash", "displayNewsletter");
        bfgSettings.setBoolean(NEWSLETTER_SENT, true);
    }
}
