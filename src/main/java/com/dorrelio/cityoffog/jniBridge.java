/*
 * Connects a native game engine to Android and the bfglib SDK through static methods. Through
 * these methods the engine reports events, shows a loading spinner, starts and stops ads, drives a
 * download kept by MainActivity, and opens support, privacy and terms pages. onCreate must run
 * first to store the activity and instance, and onStart stores the GL view used by the spinner,
 * the web page waits and the download callback. Most UI work is posted with runOnUiThread, while
 * queries answer on the caller's thread, mostly as "1" or "0" strings. Static fields carry state
 * between threads: ads state, a latched main menu tap, and the semaphore that blocks a web page
 * call until the browser closes.
 */
package com.dorrelio.cityoffog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgRating;
import com.bigfishgames.bfglib.bfgReachability;
import com.bigfishgames.bfglib.bfgSettings;
import com.bigfishgames.bfglib.bfgSplash;
import com.bigfishgames.bfglib.bfgreporting.bfgGameReporting;
import com.bigfishgames.bfglib.bfgreporting.bfgReporting;
import com.bigfishgames.kanji.KanjiGLSurfaceView;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Static bridge whose methods are called from the native side. Its two instances exist only so the
 * notification center has objects to deliver onMainMenuTapped and onWebBrowserClosed to.
 */
public class jniBridge 
{
	/**
	 * Set by onCreate; every method that posts to the UI thread or reads download state
	 * dereferences it, so they need onCreate to have run.
	 */
	private static MainActivity m_activity;
	private static KanjiGLSurfaceView m_view;
	/**
	 * Non-null exactly while a spinner is attached; startLoadingAnim and stopLoadingAnim use it to
	 * avoid adding twice or removing nothing.
	 */
	private static ProgressBar m_loadingSpinnerView=null;
	/**
	 * Receiver for the show* calls and the observer registered during a web page wait; null until
	 * onCreate.
	 */
	private static jniBridge m_instance=null;
	/**
	 * Created fresh by each web page call and nulled after it, so onWebBrowserClosed only releases
	 * while a wait is in progress.
	 */
	private static Semaphore m_semBlock=null;

	/**
	 * Tracks whether beginAds has started ads; the web page calls read it afterwards to decide
	 * whether to restart them.
	 */
	private static boolean m_adsRunning = false;
	/**
	 * Volatile because the notification callback writes it and needToGoToMainMenu reads and clears
	 * it, possibly on different threads.
	 */
	private static volatile boolean m_mainMenuTapped = false;

	/**
	 * Must be called before any other bridge method; it stores the activity and creates the
	 * instance used by the show* calls.
	 */
	public static void onCreate(MainActivity activity) 
	{
		m_activity = activity;

		m_instance = new jniBridge();
		// The observer is bound by method name, so renaming or changing the signature of
		// onMainMenuTapped silently stops main menu taps from being seen. It is a second instance, so
		// that removeObserver(m_instance) after a web page leaves it registered.
		NSNotificationCenter.defaultCenter().addObserver(new jniBridge(), "onMainMenuTapped", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null); 

		// download callback
		m_activity.setDownloadStatusChangeCallback(new Runnable() 
		{ 
			public void run() 
			{ 
				// Forwards each download status change to the GL view as user event 250000; this
				// needs onStart to have set m_view first.
				m_view.onUserEvent(250000); 
			} 
		});
	}

	public static void onDestroy() {}

	/**
	 * Stores the GL view; until this runs, the spinner methods return early.
	 */
	public static void onStart(KanjiGLSurfaceView view)
	{
		m_view = view;

		// Only API levels below FROYO turn off HTTP keep-alive, through a system property that
		// applies process-wide.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
		{
			System.setProperty("http.keepalive", "false");
		}
	}

	public static void onStop() {}
	public static void onPause() {}
	public static void onResume() {}

	// reporting

	public static void reportEventNoParam(String strEvent)
	{
	}
	/**
	 * Like reportEventNoParam, this and the two methods below have empty bodies, so calls to them
	 * have no effect.
	 */
	public static void reportEvent1Param(String strEvent, String strNameA, String strValueA)
	{
	}
	public static void reportEvent2Params(String strEvent, String strNameA, String strValueA, 
			String strNameB, String strValueB)
	{
	}
	public static void reportEvent3Params(String strEvent, String strNameA, String strValueA, 
			String strNameB, String strValueB, String strNameC, String strValueC)
	{
	}

	/**
	 * Maps numeric ids, passed as strings, onto bfgGameReporting calls; strValue is used only by
	 * ids 5 to 8, 12 and 13. For example ("12", "3") logs the start of level "3", while an id such
	 * as "14" only writes a debug log. A null strEventId throws at the first equals.
	 */
	public static void reportGameEvent(String strEventId, String strValue)
	{
		if(strEventId.equals("0"))
			bfgGameReporting.sharedInstance().logRateMainMenuCanceled();
		else if(strEventId.equals("1"))
			bfgGameReporting.sharedInstance().logPurchasePayWallShown("paywall");
		else if(strEventId.equals("2"))
			bfgGameReporting.sharedInstance().logMainMenuShown();
		else if(strEventId.equals("3"))
			bfgGameReporting.sharedInstance().logOptionsShown();
		else if(strEventId.equals("4"))
			bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
		else if(strEventId.equals("5"))
			bfgGameReporting.sharedInstance().logMiniGameStart(strValue);
		else if(strEventId.equals("6"))
			bfgGameReporting.sharedInstance().logMiniGameFinished(strValue);
		else if(strEventId.equals("7"))
			bfgGameReporting.sharedInstance().logMiniGameSkipped(strValue);
		else if(strEventId.equals("8"))
			bfgGameReporting.sharedInstance().logAchievementEarned(strValue);
		else if(strEventId.equals("9"))
			bfgGameReporting.sharedInstance().logGameHintRequested();
		else if(strEventId.equals("10"))
			bfgGameReporting.sharedInstance().logPurchaseMainMenuClosed();
		else if(strEventId.equals("11"))
			bfgGameReporting.sharedInstance().logPurchasePayWallClosed();
		else if(strEventId.equals("12"))
			bfgGameReporting.sharedInstance().logLevelStart(strValue);
		else if(strEventId.equals("13"))
			bfgGameReporting.sharedInstance().logLevelFinished(strValue);
		else
			Log.d("Kanji", "unreported game event: " + strEventId);
	}

	/**
	 * Returns at once without an activity or view; otherwise the spinner is built on the UI
	 * thread, since views must be changed there.
	 */
	public static void startLoadingAnim()
	{
		if(m_activity == null || m_view == null)	return;

		m_activity.runOnUiThread(new Runnable()
		{
			@Override public void run() 
			{
				try
				{
					// A second start before a stop leaves the single spinner as it is.
					if(m_loadingSpinnerView == null)
					{
						// The GL view's parent is cast to RelativeLayout; any other parent type
						// throws, and the catch below only logs it.
						RelativeLayout layout = (RelativeLayout)m_view.getParent();

						Log.d("Kanji", "startLoadingAnim");
						m_loadingSpinnerView = new ProgressBar(	m_activity, null, 
								android.R.attr.progressBarStyleLarge);
						m_loadingSpinnerView.setIndeterminate(true);

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						// Centers the spinner horizontally at the bottom of the view's parent
						// layout.
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

						layout.addView(m_loadingSpinnerView, params);
					}
				}
				catch(Exception e)
				{
					Log.e("Kanji", "exception in startLoadingAnim: "+e.toString());
					e.printStackTrace();
		        }
			}
		});
	}

	/**
	 * Mirrors startLoadingAnim: removal happens on the UI thread and is skipped when no spinner is
	 * attached.
	 */
	public static void stopLoadingAnim()
	{
		if(m_activity == null || m_view == null)	return;

		m_activity.runOnUiThread(new Runnable()
		{
			@Override public void run() 
			{
				try
				{
					if(m_loadingSpinnerView != null)
					{
						RelativeLayout layout = (RelativeLayout)m_view.getParent();

						Log.d("Kanji", "stopLoadingAnim");
						layout.removeView(m_loadingSpinnerView);
						// Clearing the field lets the next startLoadingAnim build and attach a new
						// spinner.
						m_loadingSpinnerView = null;
					}
				}
				catch(Exception e)
				{
					Log.e("Kanji", "exception in stopLoadingAnim: "+e.toString());
					e.printStackTrace();
		        }
			}
		});
	}

	public static void purchaseFullGame()
	{
		if(m_activity != null)
		{
			Log.d("Kanji", "purchaseFullGame");
			m_activity.purchase();
		}
	}

	/**
	 * Logs the purchase type through bfgReporting with the fixed code 40.
	 */
	public static void reportPurchase(String strPurchase)
	{
		Log.d("Kanji", "purchased, type: "+strPurchase);
		bfgReporting.sharedInstance().logData(40, strPurchase);
	}

	// system

	public static Integer networkIsInternetReachable()
	{
		// Stays null unless a non-loopback IPv4 address is found; any such address makes the
		// result 1.
		String thisIP = null;

		try
		{
			// The outer loop stops once an address is found, but the inner loop still runs through
			// the rest of that interface's addresses.
			for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); (thisIP == null) && en.hasMoreElements();) 
			{
				NetworkInterface intf = en.nextElement();

				for(Enumeration<InetAddress> en2 = intf.getInetAddresses();  en2.hasMoreElements();) 
				{
					InetAddress inetAddress = en2.nextElement();
					if(inetAddress instanceof Inet4Address)
					{
						if(!inetAddress.isLoopbackAddress())
						{
							// The address bytes are stored as text only so that thisIP stops being
							// null; the value itself is never read.
							thisIP = Arrays.toString(inetAddress.getAddress());
		               	}
					}
				}
			}
		}
		catch(SocketException e)
		{
			//need permissions: android.permission.ACCESS_NETWORK_STATE and android.permission.INTERNET 
			Log.v("Kanji", "isInternetReachable: need permissions android.permission.ACCESS_NETWORK_STATE and android.permission.INTERNET");
		}

		// Returned as a boxed Integer: 1 when an address was found, 0 otherwise, including when
		// enumeration threw.
		return (thisIP != null && thisIP.length() > 0) ? 1 : 0;
	}

	/**
	 * Returns "1" while the SDK reports that no newsletter signup has been sent, "0" after.
	 */
	public static String canShowNewsletter()
	{
		boolean bCanShow = !bfgSplash.getNewsletterSent();
		return bCanShow ? "1" : "0";
	}

	/**
	 * Package-private, unlike the other show methods; the display runs on the UI thread.
	 */
	static void showNewsletter()
	{
		m_activity.runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{ 
				bfgSplash.displayNewsletter(m_activity); 
			} 
		});
	}

	/**
	 * Throws if called before onCreate, since m_instance is still null then.
	 */
	public static void showMoreGames()
	{
		jniBridge.m_instance.showMoreGamesInternal();
	}

	/**
	 * Returns "1" if the current version was rated or the user declined to rate; both settings
	 * default to false, giving "0".
	 */
	public static String isGameRated()
	{
		boolean bCurrentVersionRated = bfgSettings.getBoolean("kbfgRatingRatedCurrentVersion", false);
		if(bCurrentVersionRated)
			return "1";
		boolean bDeclined = bfgSettings.getBoolean("kbfgRatingDeclinedToRate", false);
		return bDeclined ? "1" : "0";
	}

	public static void rateGameImmediately()
	{
		m_activity.runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{ 
				bfgRating.sharedInstance().mainMenuRateApp(); 
			} 
		});
	}

	/**
	 * Hands the SDK's parent view controller to the rating prompt on the UI thread.
	 */
	public static void userDidSignificantEvent()
	{
		Log.d("Kanji", "userDidSignificantEvent");
		m_activity.runOnUiThread(new Runnable() 
			{ 
				public void run() 
				{ 
					bfgRating.sharedInstance().userDidSignificantEvent(bfgManager.getParentViewController());
				} 
			});
	}

	/**
	 * Blocks the calling thread until the terms page closes, like showPrivacy and showSupport.
	 */
	public static void showTerms()
	{
		jniBridge.m_instance.showTermsInternal();
	}

	public static void showPrivacy()
	{
		jniBridge.m_instance.showPrivacyInternal();
	}

	public static void showSupport()
	{
		jniBridge.m_instance.showSupportInternal();
	}

	// ads

	public static void beginAds()
	{
		// The flag changes on the calling thread as soon as the start is posted, not once the UI
		// thread runs it. Repeated calls do nothing until endAds, or more games, stops the ads.
		if(!m_adsRunning)
		{
			Log.d("Kanji", "beginAds");
			m_activity.runOnUiThread(new Runnable() 
				{ 
					public void run() 
					{ 
						bfgManager.startAds(2);
					} 
				});
			// The flag is set on the calling thread right after posting, not once the UI thread
			// has started the ads.
			m_adsRunning = true;
		}
	}

	/**
	 * Does nothing unless beginAds started ads, so repeated calls post stopAds at most once.
	 */
	public static void endAds()
	{
		if(m_adsRunning)
		{
			Log.d("Kanji", "endAds");
			m_activity.runOnUiThread(new Runnable() 
				{ 
					public void run() 
					{ 
						bfgManager.stopAds();
					} 
				});
			m_adsRunning = false;
		}
	}

	// download

	public static String isNetworkReachable()
	{
		// Only the local WiFi status is checked: status 0 gives "0", any other status gives "1".
		int networkReachability = bfgReachability.reachabilityForLocalWiFi().currentReachabilityStatus();
		return (networkReachability == 0) ? "0" : "1";
	}

	/**
	 * Returns "0" without starting anything when WiFi status is 0; otherwise posts the start and
	 * returns "1" before the download begins.
	 */
	public static String beginDownload()
	{
		int networkReachability = bfgReachability.reachabilityForLocalWiFi().currentReachabilityStatus();
		if(networkReachability == 0)
			return "0";

		m_activity.runOnUiThread(new Runnable() 
			{ 
				public void run() 
				{ 
					m_activity.beginDownload(); 
				} 
			});

		return "1";
	}

	/**
	 * Pauses rather than cancels the activity's download, on the UI thread.
	 */
	public static void stopDownload()
	{
		m_activity.runOnUiThread(new Runnable() 
			{ 
				public void run() 
				{ 
					m_activity.pauseDownload();
				} 
			});
	}

	/**
	 * This and the size, speed and time getters below read the activity directly on the calling
	 * thread, without posting to the UI thread.
	 */
	public static Integer getDownloadStatus()
	{
		return m_activity.getDownloadStatus();
	}

	public static Integer getDownloadSize()
	{
		return m_activity.getDownloadCurrentBytes();
	}

	public static Integer getDownloadTotalSize()
	{
		return m_activity.getDownloadTotalBytes();
	}

	public static Integer getCurrentDownloadSpeed()
	{
		return m_activity.getCurrentDownloadSpeed();
	}

	public static Integer getDownloadTimeRemaining()
	{
		return m_activity.getDownloadTimeRemaining();
	}

	/**
	 * Read-and-clear latch: after one tap, the first call returns "1" and later calls return "0"
	 * until the next tap.
	 */
	public static String needToGoToMainMenu()
	{
		boolean bMainMenuTapped = m_mainMenuTapped;
		m_mainMenuTapped = false;
		return bMainMenuTapped ? "1" : "0";
	}

	/**
	 * Called by the notification center for each main menu notification; it only sets the flag.
	 */
	public void onMainMenuTapped(NSNotification notification)
	{
		m_mainMenuTapped = true;
	}

	// more games

	private void showMoreGamesInternal()
	{
		// Runs on the UI thread, so m_adsRunning is changed there rather than on the caller's
		// thread.
		m_activity.runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{ 
				// Ads are stopped here but not restarted; m_adsRunning is cleared so that the next
				// beginAds starts them again.
				if (m_adsRunning)
				{
					bfgManager.stopAds(); // stop ads while overlay is over view
					m_adsRunning = false;
				}
				bfgManager.sharedInstance().showMoreGames();
			} 
		});
	}

	// support

	private void showSupportInternal()
	{
		// need to wait for the user to leave the website
		m_semBlock = new Semaphore(0, true);
		// Registers this instance so that onWebBrowserClosed can release the semaphore created
		// just above.
		NSNotificationCenter.defaultCenter().addObserver(this, "onWebBrowserClosed", "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED", null); 

		m_activity.runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{ 
				// Ads are stopped for the page but m_adsRunning stays true, so the code after the
				// wait restarts them.
				if (m_adsRunning)
				{
					bfgManager.stopAds(); // stop ads while overlay is over view
				}
				bfgManager.sharedInstance().showSupport();
			} 
		});

		// Without an internet connection the call does not wait, on the expectation that no
		// browser close will come.
		if(bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0)
		{
			try
			{
				boolean bAcquired;
				do
				{
					// need to pump ALL system events while waiting for the Web window to close

					bAcquired = m_semBlock.tryAcquire(100, TimeUnit.MILLISECONDS);
					// Each 100 ms timeout the GL thread's events are processed, so the engine
					// keeps working while this thread waits.
					m_view.getGLThread().processEvents();

				} while(!bAcquired);
			}
			catch(InterruptedException e) 
			{ 
			}
		}

		// Removes every registration of this instance, ending the browser close subscription; the
		// main menu observer is another object and stays registered.
		NSNotificationCenter.defaultCenter().removeObserver(this);
		m_semBlock = null;

		// Restarts ads only if beginAds had started them; endAds during the wait clears the flag
		// and prevents this.
		if(m_adsRunning)
		{
			m_activity.runOnUiThread(new Runnable() 
			{ 
				public void run() 
				{ 
					bfgManager.startAds(2);
				}
			});
		}
    }

	// privacy

	private void showPrivacyInternal()
	{
		// need to wait for the user to leave the website
		m_semBlock = new Semaphore(0, true);
		// Same pattern as showSupportInternal: subscribe, open the page, wait for the close,
		// unsubscribe, then restart ads.
		NSNotificationCenter.defaultCenter().addObserver(this, "onWebBrowserClosed", "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED", null); 

		m_activity.runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{ 
				if (m_adsRunning)
				{
					bfgManager.stopAds(); // stop ads while overlay is over view
				}
				bfgManager.sharedInstance().showPrivacy();
			} 
		});

		if(bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0)
		{
			try
			{
				boolean bAcquired;
				do
				{
					// need to pump ALL system events while waiting for the Web window to close

					bAcquired = m_semBlock.tryAcquire(100, TimeUnit.MILLISECONDS);
					m_view.getGLThread().processEvents();

				} while(!bAcquired);
			}
			catch(InterruptedException e) 
			{ 
			}
		}

		NSNotificationCenter.defaultCenter().removeObserver(this);
		m_semBlock = null;

		if(m_adsRunning)
		{
			m_activity.runOnUiThread(new Runnable() 
			{ 
				public void run() 
				{ 
					bfgManager.startAds(2);
				}
			});
		}
	}

	// terms

	private void showTermsInternal()
	{
		// need to wait for the user to leave the website
		m_semBlock = new Semaphore(0, true);
		// Same subscribe, show, wait and restart sequence as the support and privacy pages.
		NSNotificationCenter.defaultCenter().addObserver(this, "onWebBrowserClosed", "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED", null); 

		m_activity.runOnUiThread(new Runnable() 
		{ 
			public void run() 
			{ 
				if (m_adsRunning)
				{
					bfgManager.stopAds(); // stop ads while overlay is over view
				}
				bfgManager.sharedInstance().showTerms();
			} 
		});

		if(bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0)
		{
			try
			{
				boolean bAcquired;
				do
				{
					// need to pump ALL system events while waiting for the Web window to close

					bAcquired = m_semBlock.tryAcquire(100, TimeUnit.MILLISECONDS);
					m_view.getGLThread().processEvents();

				} while(!bAcquired);
			}
			catch(InterruptedException e) 
			{ 
			}
		}

		NSNotificationCenter.defaultCenter().removeObserver(this);
		m_semBlock = null;

		if(m_adsRunning)
		{
			m_activity.runOnUiThread(new Runnable() 
			{ 
				public void run() 
				{ 
					bfgManager.startAds(2);
				}
			});
		}
	}

	/**
	 * Releases one permit, ending the waiting loop; when no wait is active m_semBlock is null and
	 * the notification is ignored.
	 */
	public void onWebBrowserClosed(NSNotification notification)
	{
		if(m_semBlock != null)
			m_semBlock.release();
	}

	/**
	 * Returns the public pictures directory path, or the initial value of path when the lookup
	 * throws.
	 */
	private static String getPhotoPath()
	{
		String path="";
		try
		{
			path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(); 
		}
		catch(Exception e)
		{
			Log.v("Kanji", "exception in getPhotoPath: "+ e.toString());
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Adds an existing image file to the MediaStore images table; it does nothing without an
	 * activity.
	 */
	private static void saveImageAsPhoto(String filename)
	{
		if(m_activity != null)
		{
			try
			{
		        Log.v("Kanji", "save image to photo roll: " + filename);
		        
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, "Hidden Mahjong");
				values.put(MediaStore.Images.Media.DISPLAY_NAME, "Hidden Mahjong");
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
				
				File file = new File(filename);
				// A filename without a parent directory gives null here, and the next line then
				// throws into the catch.
				File parent = file.getParentFile();
				String bucketPath = parent.toString().toLowerCase();
				String bucketName = parent.getName().toLowerCase();
				
				// The bucket id is the hash of the lowercased parent path, so files in the same
				// folder share one bucket.
				values.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucketPath.hashCode());
				values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucketName);
				values.put(MediaStore.Images.Media.SIZE, file.length());
				// The raw "_data" column holds the file path itself rather than copying the image
				// bytes.
				values.put("_data", filename);
				
				ContentResolver contentResolver = m_activity.getContentResolver();
				contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			catch(Exception e)
			{
				Log.v("Kanji", "exception while saving the image: "+ e.getMessage());
				e.printStackTrace();
			}
		}
	}

}
