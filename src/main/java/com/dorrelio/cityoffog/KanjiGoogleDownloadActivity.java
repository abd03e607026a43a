/*
 * Shows the engine's GL view full-screen and fetches one expansion file over HTTP on a background
 * thread, going on from a partial copy when the server allows it. beginDownload and pauseDownload
 * run on the caller's thread. They hand the work to a thread whose identity, kept in
 * m_downloadThread, is the only permission to write. That thread streams into a ".part" file,
 * checks the permission under the activity's lock before every write, and renames the file when
 * the stream ends. Status, byte counts and start time are volatile, so the getters can be polled
 * from any thread without locking while the transfer runs.
 */
package com.dorrelio.cityoffog;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.bigfishgames.kanji.KanjiGLSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base activity: holds the engine's GL view in a RelativeLayout and downloads the game's expansion
 * file into the OBB folder, from the address in the application meta-data "expansion_url".
 */
public class KanjiGoogleDownloadActivity extends Activity
{
    private static final String CLASS_TAG = "Kanji::KanjiGoogleDownloadActivity"; ///< Tag used in logging

    /**
     * Status moves from IDLE to DOWNLOADING through beginDownload, then to PAUSED through
     * pauseDownload, or to COMPLETED or FAILED from the download thread. IDLE, PAUSED and FAILED
     * can begin again; COMPLETED is final and is also set directly by onCreate.
     */
    public static final int DOWNLOAD_STATUS_IDLE = 0;
    public static final int DOWNLOAD_STATUS_DOWNLOADING = 1;
    public static final int DOWNLOAD_STATUS_PAUSED = 2;
    public static final int DOWNLOAD_STATUS_COMPLETED = 3;
    public static final int DOWNLOAD_STATUS_FAILED = 4;

    protected KanjiGLSurfaceView view;

    /**
     * Runs on whichever thread changes the status, either the caller of beginDownload or
     * pauseDownload or the download thread, and always while that thread holds the activity's
     * lock.
     */
    private Runnable m_downloadStatusChangeCallback = null;
    /** The thread that may write the file; a paused or replaced thread sees it is no longer this and stops. */
    private volatile Thread m_downloadThread = null;
    private volatile int m_downloadStatus = DOWNLOAD_STATUS_IDLE;
    /**
     * Written only by the download thread and by onCreate; volatile so that pollers on other
     * threads see fresh counts without taking the lock.
     */
    private volatile long m_downloadCurrentBytes = 0;
    private volatile long m_downloadTotalBytes = 0;
    private volatile long m_downloadStartTime = 0;   ///< when the current transfer began, in ms
    private volatile long m_downloadStartBytes = 0;  ///< bytes already on disk when it began

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        view = new KanjiGLSurfaceView(this);
        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        // A file that is already whole needs no download; no callback is set yet.
        File file = getExpansionFile();
        // Bytes arrive only in the ".part" file and the final name appears only through the
        // rename, so an existing file is taken as whole; setting the fields directly skips the
        // callback.
        if (file.exists())
        {
            m_downloadCurrentBytes = m_downloadTotalBytes = file.length();
            m_downloadStatus = DOWNLOAD_STATUS_COMPLETED;
        }
    }

    public void setDownloadStatusChangeCallback(Runnable callback)
    {
        m_downloadStatusChangeCallback = callback;
    }

    /**
     * Starts the transfer on a background thread, going on from what an earlier one kept.
     */
    public synchronized void beginDownload()
    {
        // A second call while a thread runs would start a rival writer, so it is ignored; after
        // COMPLETED there is nothing left to fetch.
        if (m_downloadStatus == DOWNLOAD_STATUS_DOWNLOADING || m_downloadStatus == DOWNLOAD_STATUS_COMPLETED)
        {
            return;
        }
        m_downloadThread = new Thread(new Runnable()
        {
            public void run()
            {
                download();
            }
        }, "expansion download");
        // The status is set before the thread starts, and the thread needs this same lock to
        // report its end, so its COMPLETED or FAILED can never be overwritten by this DOWNLOADING.
        setDownloadStatus(DOWNLOAD_STATUS_DOWNLOADING);
        m_downloadThread.start();
    }

    /**
     * Stops the transfer; what arrived stays on disk for the next beginDownload.
     */
    public synchronized void pauseDownload()
    {
        if (m_downloadStatus == DOWNLOAD_STATUS_DOWNLOADING)
        {
            // The thread is not interrupted: it notices the change only when its current read
            // returns, then leaves without writing that chunk. A read blocked on the network keeps
            // the old thread alive, but it can no longer write, even after a new beginDownload.
            m_downloadThread = null;
            setDownloadStatus(DOWNLOAD_STATUS_PAUSED);
        }
    }

    public int getDownloadStatus()
    {
        return m_downloadStatus;
    }

    public int getDownloadCurrentBytes()
    {
        return (int)m_downloadCurrentBytes;
    }

    public int getDownloadTotalBytes()
    {
        return (int)m_downloadTotalBytes;
    }

    /** Bytes per second since the current transfer began. */
    public int getCurrentDownloadSpeed()
    {
        // A start time of 0 means no transfer has begun, which gives 0. Otherwise, for example,
        // 150000 bytes received in 2000 ms gives 150000 * 1000 / 2000 = 75000 bytes per second;
        // max(elapsed, 1) avoids dividing by zero within the first millisecond.
        long elapsed = System.currentTimeMillis() - m_downloadStartTime;
        return (m_downloadStartTime == 0) ? 0 : (int)((m_downloadCurrentBytes - m_downloadStartBytes) * 1000 / Math.max(elapsed, 1));
    }

    /** Seconds left at the current speed. */
    public int getDownloadTimeRemaining()
    {
        // With 150000 bytes left at 75000 bytes per second this gives 2. Integer division
        // truncates, and a speed of 0 gives 0 rather than dividing by it.
        int speed = getCurrentDownloadSpeed();
        return (speed == 0) ? 0 : (int)((m_downloadTotalBytes - m_downloadCurrentBytes) / speed);
    }

    /** Google Play's expansion file name: main.<versionCode>.<package>.obb in the OBB folder. */
    private File getExpansionFile()
    {
        // Stays 0 when package info cannot be read, so the name becomes main.0.<package>.obb.
        int versionCode = 0;
        try
        {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch(Exception e) {} // package info was not available
        return new File(getObbDir(), "main." + versionCode + "." + getPackageName() + ".obb");
    }

    private synchronized void setDownloadStatus(int status)
    {
        Log.d(CLASS_TAG, "download status " + status);
        m_downloadStatus = status;
        if (m_downloadStatusChangeCallback != null)
        {
            m_downloadStatusChangeCallback.run();
        }
    }

    /**
     * Runs on the download thread. Arriving bytes go to a ".part" file, which becomes the expansion
     * file once whole.
     */
    private void download()
    {
        Thread thread = Thread.currentThread();
        File file = getExpansionFile();
        File part = new File(file.getPath() + ".part");
        try
        {
            // The address is read again on every attempt, so a changed meta-data value applies to
            // the next beginDownload. Missing meta-data throws here and ends in FAILED.
            String address = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("expansion_url");
            Log.d(CLASS_TAG, "download " + address + " to " + file);
            part.getParentFile().mkdirs();
            // 0 when no ".part" file exists yet, so the first attempt sends no Range header.
            long offset = part.length();
            HttpURLConnection connection = (HttpURLConnection)new URL(address).openConnection();
            if (offset > 0)
            {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            // A server that ignores the range sends the whole file: start over.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
            {
                // With offset 0 the stream below is opened without append, which truncates the old
                // partial bytes before the full body is written.
                offset = 0;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part, offset > 0))
            {
                // The content length counts only the bytes still to come, so the total adds what
                // was kept; 150000 kept plus a 150000-byte reply gives 300000.
                m_downloadTotalBytes = offset + connection.getContentLength();
                // Counting from the kept bytes lets the speed measure only this transfer, not what
                // an earlier one saved.
                m_downloadCurrentBytes = m_downloadStartBytes = offset;
                m_downloadStartTime = System.currentTimeMillis();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; )
                {
                    // Checking and writing under the lock means that once pauseDownload returns,
                    // this thread writes no further byte.
                    synchronized (this)
                    {
                        if (m_downloadThread != thread)
                        {
                            return;
                        }
                        out.write(buffer, 0, count);
                        m_downloadCurrentBytes += count;
                    }
                }
            }
            // The streams are closed by this point, so the rename sees the complete file.
            synchronized (this)
            {
                if (m_downloadThread == thread)
                {
                    // A failed rename leaves the ".part" file in place; the next beginDownload
                    // asks for the range after its end.
                    setDownloadStatus(part.renameTo(file) ? DOWNLOAD_STATUS_COMPLETED : DOWNLOAD_STATUS_FAILED);
                }
            }
        }
        catch(Exception e)
        {
            Log.e(CLASS_TAG, "download failed: " + e);
            synchronized (this)
            {
                // A paused or replaced thread that fails, for example on a closed connection,
                // leaves the status as the newer caller set it.
                if (m_downloadThread == thread)
                {
                    setDownloadStatus(DOWNLOAD_STATUS_FAILED);
                }
            }
        }
    }
}
