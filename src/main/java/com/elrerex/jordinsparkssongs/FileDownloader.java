/*
 * Downloads one URL at a time to a file on a background worker and reports each stage through
 * local broadcasts: DOWNLOADING before the transfer, PROGRESS during it, then DOWNLOADED, ERROR or
 * CANCELLED. onHandleIntent reads the request extras. downloadFile resolves the target path, holds
 * a Wi-Fi lock and hands the transfer to HttpDownloader with a ProgressListener. Cancel intents
 * are matched in onStartCommand on the main thread against the URI and timestamp of the running
 * download, so those fields, cancelled and progressListener are volatile and shared between the
 * two threads. Each broadcast copies the request's extras so receivers can match replies to
 * requests.
 */
package com.elrerex.jordinsparkssongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader () {
        super ("FileDownloader");
    }

    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy, and checked after downloadFile returns to choose
     * CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Written by the worker in onHandleIntent and read by onStartCommand, so a cancel can target
     * the download in progress.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    volatile ProgressListener progressListener;

    @Override
    public void onCreate () {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance (this);
    }

    @Override
    public void onDestroy () {
        cancelled = true;
        if (progressListener != null) progressListener.stopped = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals ("com.elrerex.jordinsparkssongs.FileDownloader.action.CANCEL")) {

                final String fromUri = intent.getStringExtra ("com.elrerex.jordinsparkssongs.extra.FROM_URI");

                long aTimestamp = intent.getLongExtra ("com.elrerex.jordinsparkssongs.extra.TIMESTAMP", 0);
                // A cancel counts only if it is not older than the running download, and a zero on
                // either side skips the check. For example, with a running timestamp of 500, a
                // cancel stamped 400 is ignored, while 500 or 600 is accepted.
                boolean goodTimestamp = aTimestamp == 0 || timestamp == 0 || aTimestamp >= timestamp;

                // A cancel with no FROM_URI stops whatever is running, and an empty URI never
                // matches. Otherwise the URI must equal the current download's and the timestamp
                // must pass.
                if ((fromUri == null) || (fromUri.length() > 0 && fromUri.equals (this.fromUri) && goodTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.stopped = true;

                    // Reports this.fromUri, the running download's URI, rather than the one in the
                    // cancel intent, which may be null.
                    sendCancelled (this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents still reach the work queue through the superclass, which is why
        // onHandleIntent must skip them.
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        // A cancel was handled in onStartCommand; one that matched no download is not a download.
        if ("com.elrerex.jordinsparkssongs.FileDownloader.action.CANCEL".equals (intent.getAction())) return;
        fromUri = intent.getStringExtra ("com.elrerex.jordinsparkssongs.extra.FROM_URI");
        timestamp = intent.getLongExtra ("com.elrerex.jordinsparkssongs.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra ("com.elrerex.jordinsparkssongs.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra ("com.elrerex.jordinsparkssongs.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra ("com.elrerex.jordinsparkssongs.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra ("com.elrerex.jordinsparkssongs.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            sendError (fromUri, getString (R.string.error_invalid_parameters), intent);
            return;
        }

        File downloaded = downloadFile (fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a download stopped midway is reported as cancelled even if
        // downloadFile returned a file.
        if (cancelled) {
            sendCancelled (fromUri, intent);
            return;
        }

        // Null means downloadFile already sent an error broadcast.
        if (downloaded != null) {
            String downloadedPath = downloaded.getAbsolutePath();

            Intent i = new Intent();
            i.setAction ("com.elrerex.jordinsparkssongs.FileDownloader.broadcast.DOWNLOADED");
            i.addCategory (Intent.CATEGORY_DEFAULT);
            // The original extras go first so the resolved FROM_URI and TO_PATH below replace any
            // values the caller supplied.
            if (intent != null) i.putExtras (intent.getExtras());
            i.putExtra ("com.elrerex.jordinsparkssongs.extra.FROM_URI", fromUri);
            i.putExtra ("com.elrerex.jordinsparkssongs.extra.TO_PATH", downloadedPath);
            broadcastManager.sendBroadcast (i);
        }
    }

    /**
     * Returns the resolved target file, or null after an IOException. An IllegalArgumentException
     * from an unresolvable file name propagates to the caller.
     */
    private File downloadFile (String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) return null;

        File toFile = new File (toPath);
        // A directory target gets a file name guessed from the URL, so a URL ending in song.mp3
        // saved into /music becomes /music/song.mp3.
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName (fromUri, null, null);
            if (fileName == null) throw new IllegalArgumentException (getString (R.string.unable_to_determine_filename));
            toFile = new File (toFile, fileName);
        }

        // An existing file is left untouched and returned as if downloaded, so the caller still
        // broadcasts DOWNLOADED with no DOWNLOADING or PROGRESS before it.
        if (!overwrite && toFile.exists()) return toFile;

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService (Context.WIFI_SERVICE)).createWifiLock (WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it. A
                // failed acquire is only logged, and the download goes on without the lock.
                wifiLock.setReferenceCounted (false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }

            String downloadingPath = toFile.getAbsolutePath();
            Intent i = new Intent();
            i.setAction ("com.elrerex.jordinsparkssongs.FileDownloader.broadcast.DOWNLOADING");
            i.addCategory (Intent.CATEGORY_DEFAULT);
            if (intent != null) i.putExtras (intent.getExtras());
            i.putExtra ("com.elrerex.jordinsparkssongs.extra.FROM_URI", fromUri);
            i.putExtra ("com.elrerex.jordinsparkssongs.extra.TO_PATH", downloadingPath);
            broadcastManager.sendBroadcast (i);


            // A copy of the request is kept so progress broadcasts carry the same extras. It is
            // stored in the field so a cancel or onDestroy can set its stopped flag.
            progressListener = new ProgressListener (fromUri, new Intent (intent));
            HttpDownloader.download (fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            sendError (fromUri, ioe.getMessage(), intent);
            return null;

        } finally {

            // Runs after success, error and exceptions alike, and isHeld covers the case where
            // acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return toFile;
    }

    private void sendCancelled (String fromUri, Intent intent) {
        Intent i = new Intent();
        i.setAction ("com.elrerex.jordinsparkssongs.FileDownloader.broadcast.CANCELLED");
        i.addCategory (Intent.CATEGORY_DEFAULT);
        if (intent != null) i.putExtras (intent.getExtras());

        i.putExtra ("com.elrerex.jordinsparkssongs.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast (i);
    }

    private void sendError (String fromUri, String message, Intent intent) {
        Intent i = new Intent();
        i.setAction ("com.elrerex.jordinsparkssongs.FileDownloader.broadcast.ERROR");
        i.addCategory (Intent.CATEGORY_DEFAULT);
        if (intent != null) i.putExtras (intent.getExtras());

        i.putExtra ("com.elrerex.jordinsparkssongs.extra.FROM_URI", fromUri);
        i.putExtra ("com.elrerex.jordinsparkssongs.extra.ERROR_MESSAGE", message);

        broadcastManager.sendBroadcast (i);
    }

    /**
     * Turns HttpDownloader's callbacks into PROGRESS broadcasts. Its stopped flag is written from
     * the main thread by a cancel or by onDestroy.
     */
    final class ProgressListener implements HttpDownloader.ProgressCallback {
        ProgressListener (String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        volatile boolean stopped;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        // Report every 5% of the total size, but never more often than every 2 MB
        @Override
        public final int getReportInterval () {

            // A 100 MB total gives 5 MB steps, and a 10 MB total gives 2 MB steps because 5% is
            // only 0.5 MB. Before setTotalBytes runs, totalBytes is 0 and the step is 2 MB.
            return Math.max ((int) (0.05 * totalBytes), 2048 * 1024);
        }

        @Override
        public final void setTotalBytes (long bytes) {
            totalBytes = bytes;
        }

        @Override
        public final boolean onProgress (long bytes) {
            // Once stopped, no further progress broadcasts go out.
            if (!stopped) {

                Intent i = new Intent();
                i.setAction ("com.elrerex.jordinsparkssongs.FileDownloader.broadcast.PROGRESS");
                i.addCategory (Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) i.putExtras (originalIntent.getExtras());

                i.putExtra ("com.elrerex.jordinsparkssongs.extra.FROM_URI", fromUri);
                i.putExtra ("com.elrerex.jordinsparkssongs.extra.PROGRESS_BYTES", bytes);
                i.putExtra ("com.elrerex.jordinsparkssongs.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast (i);
            }
            // Returns true once stopped has been set, so the caller can tell the download was
            // stopped.
            return stopped;
        }
    }

}
