// Stand-in for the publisher SDK's store (billing is not rebuilt): it answers unpaid, and sells only
// after a test's own call to setSelling(true). It posts what the SDK's store posts, with the product id
// as the object; what it has sold is kept in bfgSettings.
package com.bigfishgames.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgSettings;

import java.util.List;

public class bfgPurchase
{
    private static final String TAG = "bfgPurchase";
    private static final bfgPurchase s_instance = new bfgPurchase();

    private boolean m_serviceSetUp = false;
    private boolean m_selling = false;

    public static bfgPurchase sharedInstance()
    {
        return s_instance;
    }

    /** For tests only: lets the store sell, or answer unpaid again. */
    public void setSelling(boolean selling)
    {
        m_selling = selling;
    }

    private static void post(String name, String productId)
    {
        NSNotificationCenter.defaultCenter().postNotification(name, productId);
    }

    public void setupService(Activity activity)
    {
        Log.d(TAG, "setupService");
        m_serviceSetUp = true;
        post("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
    }

    public void cleanupService()
    {
        Log.d(TAG, "cleanupService");
        m_serviceSetUp = false;
    }

    public void startUsingService()
    {
        Log.d(TAG, "startUsingService");
    }

    public void stopUsingService()
    {
        Log.d(TAG, "stopUsingService");
    }

    public void resumeUsingService()
    {
        Log.d(TAG, "resumeUsingService");
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "handleActivityResult " + requestCode + " " + resultCode);
    }

    public String getAppstoreName()
    {
        return "Google";
    }

    public void acquireProductInformation(List<String> productIds)
    {
        for (String productId : productIds)
        {
            Log.d(TAG, "acquireProductInformation " + productId);
            post("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", productId);
        }
    }

    public void restorePurchase(String productId)
    {
        Log.d(TAG, "restorePurchase " + productId);
        if (bfgSettings.getBoolean("bfgPurchaseSold." + productId, false))
        {
            post("NOTIFICATION_RESTORE_SUCCEEDED", productId);
        }
        post("NOTIFICATION_RESTORE_COMPLETED", productId);
    }

    public boolean beginPurchase(String productId)
    {
        Log.d(TAG, "beginPurchase " + productId);
        if (!m_serviceSetUp)
        {
            return false;
        }
        post(m_selling ? "NOTIFICATION_PURCHASE_ASKUSER" : "NOTIFICATION_PURCHASE_FAILED", productId);
        return true;
    }

    public void completePurchase(String productId)
    {
        Log.d(TAG, "completePurchase " + productId);
        bfgSettings.setBoolean("bfgPurchaseSold." + productId, true);
        post("NOTIFICATION_PURCHASE_SUCCEEDED", productId);
    }
}
