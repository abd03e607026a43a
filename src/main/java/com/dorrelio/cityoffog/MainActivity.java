/*
 * Hosts the game in an Android activity, forwarding each lifecycle callback to bfgManager, the
 * native jniBridge and, when a product is configured, the bfgPurchase billing service. The single
 * product SKU is read from the manifest meta-data key "iap" in onCreate, and most purchase calls
 * check it for null. Billing results arrive as NSNotificationCenter notifications, which call the
 * public handlers by method name. The handlers turn these notifications into numeric user events
 * on the inherited view. Static flags shared by every instance track whether a purchase was
 * started by the user and whether a restore matched the SKU.
 */
package com.dorrelio.cityoffog;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgScreenReceiver;
import com.bigfishgames.bfglib.bfgpurchase.bfgPurchase;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends KanjiGoogleDownloadActivity 
{
    private static final String CLASS_TAG = "Kanji::CityOfFog::MainActivity"; ///< Tag used in logging

    ///////////////////////////////////////////////////////////////////////////////
    //// bfgPurchase data
    ///////////////////////////////////////////////////////////////////////////////
    static private String m_productSKU = null;
    /**
     * Set by purchase() and cleared by the success and failure handlers; a failure notification
     * reaches the view only while this is true, so failures the user did not start stay silent.
     */
    static private boolean m_bUserTriggeredPurchase = false;
    /**
     * Set when a restored product matches the SKU and read when the restore completes. It is
     * cleared only by notification_get_user_id_succeeded, so it stays true across later restore
     * rounds until that notification arrives.
     */
    static private boolean m_bPurchaseRestored = false;
    ///////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////
    
    private BroadcastReceiver m_bfgScreenReceiver;

    /**
     * Called when the activity is created
     * 
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(CLASS_TAG, "onCreate");
        Log.d(CLASS_TAG, "package is " + getPackageName());        
        super.onCreate(savedInstanceState);        

        // Screen on and off broadcasts go to the SDK receiver; it is unregistered in onDestroy.
        IntentFilter intent_filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intent_filter.addAction(Intent.ACTION_SCREEN_OFF);
        
        m_bfgScreenReceiver = new bfgScreenReceiver();
        this.registerReceiver(m_bfgScreenReceiver, intent_filter);
        
        // Runs before the meta-data lookup and before initializeWithActivity, so the SDK already
        // knows this activity.
        bfgManager.activityCreated(this);
        try
        {
            // GET_META_DATA is what fills appinfo.metaData; without it the "iap" lookup has
            // nothing to read.
            ApplicationInfo appinfo = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            if (appinfo.metaData != null)
            {
                // Because the field is static, if this lookup throws, the value left by an earlier
                // instance is kept (null on the first launch).
                m_productSKU = appinfo.metaData.getString("iap");
            }
        }
        catch(Exception e) {} // application info was not available
        
        bfgManager.initializeWithActivity(this, savedInstanceState);
        // The selector is a method name string, so _handleColdStart must stay public, keep this
        // exact name and take one NSNotification.
        NSNotificationCenter.defaultCenter().addObserver(this, "_handleColdStart", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);

        // With no SKU, no purchase observers are registered and setupService is never called,
        // which is why the later lifecycle calls into bfgPurchase check the SKU too.
        if (m_productSKU != null)
        {
            initializePurchases();
        }
        jniBridge.onCreate(this);
    }

    /**
     * Called when the activity is destroyed
     */
    public void onDestroy()
    {
        Log.d(CLASS_TAG, "onDestroy");
        if (m_productSKU != null)
        {
            // Pairs with setupService in initializePurchases, and runs under the same SKU
            // condition.
            bfgPurchase.sharedInstance().cleanupService();
        }
        // A destroyed activity's handlers would otherwise answer for the next one.
        NSNotificationCenter.defaultCenter().removeObserver(this);
        bfgManager.destroy();
        jniBridge.onDestroy();
        
        if(m_bfgScreenReceiver != null)
        {
            // Nulling the field after unregistering stops a second onDestroy pass from
            // unregistering twice.
            this.unregisterReceiver(m_bfgScreenReceiver);
            m_bfgScreenReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Called when the activity finishes
     */
    public void finish()
    {
        Log.d(CLASS_TAG, "finish");        
        super.finish();
        // The SDK is told only after super.finish() has started finishing the activity.
        bfgManager.activityFinished(this);
    }

    /** 
     * Called when the activity is being started
     */
    protected void onStart()
    {
        Log.d(CLASS_TAG, "onStart");        
        super.onStart();
        // The native side is started with the inherited view, which the purchase callbacks also
        // use to deliver events.
        jniBridge.onStart(view);
        if (m_productSKU != null)
        {
            // Billing use starts in onStart, stops in onPause and resumes in onResume, each only
            // when a SKU exists.
            bfgPurchase.sharedInstance().startUsingService();
        }
    }
    
    /**
    * Called when the activity is being stopped
    */    
    protected void onStop()
    {
        Log.d(CLASS_TAG, "onStop");
        // The native side stops before the superclass and the SDK.
        jniBridge.onStop();
        super.onStop();
        bfgManager.stop(this);
    }

    /**
    * Called when the activity is being paused
    */    
    protected void onPause()
    {
        Log.d(CLASS_TAG, "onPause");
        if (m_productSKU != null)
        {
            // Billing is paused before the native side and the superclass pause.
            bfgPurchase.sharedInstance().stopUsingService();
        }
        jniBridge.onPause();
        super.onPause();
        bfgManager.pause(this);
    }

    /**
     * Called when the activity resumes
     */
    protected void onResume()
    {
        Log.d(CLASS_TAG, "onResume");
        super.onResume();
        jniBridge.onResume();
        bfgManager.resume(this);
        if (m_productSKU != null)
        {
            bfgPurchase.sharedInstance().resumeUsingService();
        }
    }

    /**
     * Called when the back arrow is pressed
     */
    public void onBackPressed()
    { 
        Log.d(CLASS_TAG, "onBackPressed");
        
        super.onBackPressed();
        bfgManager.activityFinished(this);
    }
    
    /**
    * Called when a key is pressed down
    * 
    * @param keyCode
    * @param event
    */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        return super.onKeyDown(keyCode, event);
    }    

    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
        return super.onKeyUp(keyCode, event);
    }    

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (m_productSKU != null)
        {
            // Forwards results of activities launched by the billing flow so bfgPurchase can
            // finish a pending purchase.
            bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////
    ///////////////////  PURCHASE CODE ////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////

    /**
    * Starts the purchase process if there is a product to purchase
    * 
    * If no product is configured, purchase failed will be called
    */
    public void purchase()
    {
        // With a SKU, the flag is set before the purchase is queued, so a failure notification
        // that follows is reported to the view.
        if (m_productSKU != null)
        {
            Log.d(CLASS_TAG, "purchase " + m_productSKU);
            m_bUserTriggeredPurchase = true;
            // beginPurchase runs on the UI thread of the SDK's parent activity; if it returns
            // false, event 300002 is sent at once.
            bfgManager.getParentViewController().runOnUiThread(new Runnable() 
            {
                public void run()
                {
                    if (!bfgPurchase.sharedInstance().beginPurchase(m_productSKU))
                    {
                        onPurchaseFailed();
                    }
                }
            });
        }
        else
        {
            Log.d(CLASS_TAG, "purchase: no product configured");
            // No SKU means an immediate failure event, and m_bUserTriggeredPurchase is left
            // unchanged.
            onPurchaseFailed();
        }
    }
    
    /**
    * Initialize the purchase mechanism with bfgPurchase
    */
    private void initializePurchases()
    {             
        Log.d(CLASS_TAG, "initializePurchases");
        // Each line maps a notification name to a handler method name, so renaming a handler
        // silently drops its notification. Registering before setupService means a notification
        // posted during setup already has a receiver.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_billing_init_succeeded",  "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_productinformation", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_askuser", "NOTIFICATION_PURCHASE_ASKUSER", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_succeeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_failed", "NOTIFICATION_PURCHASE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_succeeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_failed", "NOTIFICATION_RESTORE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_completed", "NOTIFICATION_RESTORE_COMPLETED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resigned", "bfg_app_pause", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_playhaven_virtual_good_promotion", "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_get_user_id_succeeded", "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", null);

        bfgPurchase.sharedInstance().setupService(bfgManager.getParentViewController());
    }
    
    /////////////////////////
    /////// HANDLE COLD START
    /////////////////////////
    public void _handleColdStart(NSNotification notification)
    {
        // Only logs; the cold-start continue notification triggers nothing else.
        Log.d(CLASS_TAG, "_handleColdStart");           
    }

    /////////////////////////
    /////// PURCHASE CALLBACKS
    /////////////////////////
    public void notification_billing_init_succeeded(NSNotification notification)
    {        
        Log.d(CLASS_TAG, "notification_billing_init_succeeded");           
        
        // Once billing is ready, information is requested for a one-element list holding the SKU.
        if (m_productSKU != null)
        {
            Log.d(CLASS_TAG, "request information on " + m_productSKU);
            bfgManager.getParentViewController().runOnUiThread(new Runnable() 
                                                               {
                                                                   public void run()
                                                                   {
                                                                       List<String> list = new ArrayList<String>();
                                                                       list.add(m_productSKU);
                                                                       bfgPurchase.sharedInstance().acquireProductInformation(list);
                                                                   }
                                                               });
        }
    }
    
    public void notification_productinformation(final NSNotification notification)
    {
        Log.d(CLASS_TAG, "notification_productinformation");
        // Only on the Google store does arriving product information start a restore of the SKU,
        // which leads to the restore handlers below.
        if (bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("Google"))
        {
            bfgPurchase.sharedInstance().restorePurchase(m_productSKU);
        }              
    }
      
    public void notification_application_resigned(NSNotification notification)
    {
        Log.d(CLASS_TAG, "notification_application_resigned");

    }
    
    public void notification_application_resumed(NSNotification notification)
    {
        Log.d(CLASS_TAG, "notification_application_resumed");
        // Resumes the billing service whenever the SDK posts bfg_app_resume, in addition to
        // onResume.
        bfgPurchase.sharedInstance().resumeUsingService();
    }
        
    public void notification_restore_succeeded(NSNotification notification)
    {
        Log.d(CLASS_TAG, "notification_restore_succeeded");
        String product_id = (String)notification.getObject();
        // The notification object is the product id; a null id is ignored, and the match ignores
        // case, so "ABC" matches a SKU of "abc".
        if (product_id != null && product_id.equalsIgnoreCase(m_productSKU))
        {
            m_bPurchaseRestored = true;
        } 
    }
           
    public void notification_restore_failed(NSNotification notification)
    {
        Log.d(CLASS_TAG, "notification_restore_failed");
    }
           
    public void notification_restore_completed(NSNotification notification)
    {
        Log.d(CLASS_TAG, "notification_restore_completed");
        // A restore round reports one result: if any succeeded notification matched the SKU, event
        // 300003 is sent, otherwise 300004, including when no succeeded notification arrived.
        if (m_bPurchaseRestored)
        {
            onRestoreSucceeded();
        }
        else
        {
            onRestoreFailed();
        }
    }
           
    public void notification_purchase_succeeded(NSNotification notification)
    {
        String product_id = (String)notification.getObject();
        Log.d(CLASS_TAG, "notification_purchase_succeeded, product id: " + product_id);
        
        // Cleared before the id check, so a later failure notification is no longer reported.
        m_bUserTriggeredPurchase = false;

        // A success for a different product id is reported to the view as a failure (300002).
        if (product_id.equalsIgnoreCase(m_productSKU))
        {
            onPurchaseSucceeded();            
        }
        else
        {
            onPurchaseFailed();
        }
    }
            
    public void notification_purchase_failed(NSNotification notification)
    {
        String product_id = (String)notification.getObject();
        Log.d(CLASS_TAG, "notification_purchase_failed, product id: " + product_id);
        
        // For example, if purchase() set the flag, a failure sends 300002; with no flag, it is
        // only logged. Either way the flag ends false.
        if(m_bUserTriggeredPurchase)
        {
            onPurchaseFailed();    
        }
        
        m_bUserTriggeredPurchase = false;
    }
            
    public void notification_askuser(final NSNotification notification)
    {
        Log.d(CLASS_TAG, "notification_askuser");
        bfgManager.getParentViewController().runOnUiThread(new Runnable() 
        {
            public void run()
            {
                // The purchase is completed at once with the product id from the notification, on
                // the UI thread, without prompting the user here.
                bfgPurchase.sharedInstance().completePurchase((String)notification.getObject());
            }
        });
    }
    
    public void notification_playhaven_virtual_good_promotion(NSNotification notification)
    {
        Log.d(CLASS_TAG, "notification_playhaven_virtual_good_promotion");
        // A promotion that starts a purchase buys the full game.
        purchase();
    }

    public void notification_get_user_id_succeeded(NSNotification notification)
    {
        Log.d(CLASS_TAG, "notification_get_user_id_succeeded");
        // Clearing the flag when a user id arrives makes the next restore round start with no
        // match.
        m_bPurchaseRestored = false;
    }
    
    // User event codes passed to the view for purchase and restore results
    private void onPurchaseSucceeded()
    {       
        // Events 300001 to 300004 mean purchase succeeded, purchase failed, restore succeeded and
        // restore failed; with no view, the event is dropped.
        if(view != null)
        {
            view.onUserEvent(300001);
        }
    }
    
    private void onPurchaseFailed()
    {  
        if(view != null)
        {
            view.onUserEvent(300002);  
        }
    }
    
    private void onRestoreSucceeded()
    {
        if(view != null)
        {
            view.onUserEvent(300003);
        }
    }
    
    private void onRestoreFailed()
    {
        if(view != null)
        {
            view.onUserEvent(300004); 
        }
    }
}
