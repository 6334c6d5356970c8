/*
 * Tracks progress of downloads queued with the system DownloadManager and passes it to listeners
 * stored under each file's absolute path. While any path has a listener, a content observer is
 * registered on the downloads provider. Its first change notification starts a single-thread
 * scheduler that polls running downloads every 500 ms and reports bytes so far divided by total
 * size. Success and failure calls from the completion receiver notify that path's listeners once,
 * drop them, and re-check whether the observer and scheduler should stop. Progress is matched by
 * comparing the path taken from a download's local URI with the registered key, so both sides must
 * produce the same absolute path.
 */
package com.talvetra.resdownloader.manager.downloadmanager;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.talvetra.resdownloader.manager.ResDownloaderSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DownloadProgressChecker {

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and class
     * initialization yields one shared instance.
     */
    private static class Holder {
        private static DownloadProgressChecker sDownloadProgressChecker = new DownloadProgressChecker();
    }

    public static DownloadProgressChecker getInstance() {
        return Holder.sDownloadProgressChecker;
    }

    /**
     * Keys are absolute file paths. Each list is created in registerProgress and removed whole by
     * the success or failure callback; adjustRunnable treats missing and empty lists alike.
     */
    Map<String,List<Downloader.DownloaderListener>>mListenerMap = new ConcurrentHashMap<>();
    private static final long CIRCLE_TIME = 500;
    /**
     * True while the observer is registered, so adjustRunnable registers it only once.
     */
    private boolean isCircling;
    private DownloadChangeObserver mDownloadChangeObserver;

    /**
     * A null listener is ignored, so no observer starts for it, and a listener added twice for one
     * path is kept once. Downloader calls this right after enqueue; it only registers the
     * observer, and polling waits for the first provider change.
     */
    public synchronized void registerProgress(String fileName, Downloader.DownloaderListener listener) {
        if (listener == null) return;
        if (mDownloadChangeObserver == null) {
            mDownloadChangeObserver = new DownloadChangeObserver();
        }
        List<Downloader.DownloaderListener> downloaderListeners = mListenerMap.get(fileName);
        if (downloaderListeners == null) {
            downloaderListeners = new ArrayList<>();
            mListenerMap.put(fileName, downloaderListeners);
        }
        if (!downloaderListeners.contains(listener)) {
            downloaderListeners.add(listener);
        }
        adjustRunnable();
    }

    /**
     * Looks for any path with at least one listener. With none, it unregisters the observer and
     * shuts the scheduler down; otherwise it registers once. Example: one path is registered, then
     * its success callback removes it, the scan finds nothing and polling stops.
     */
    private void adjustRunnable() {
        boolean isEmpty = true;
        for (Map.Entry<String, List<Downloader.DownloaderListener>> entry : mListenerMap.entrySet()) {
            List<Downloader.DownloaderListener> listenerList = entry.getValue();
            if (listenerList != null && listenerList.size() > 0) {
                isEmpty = false;
                break;
            }
        }
        if (isEmpty) {
            mDownloadChangeObserver.unregister();
            isCircling = false;
        } else if (!isCircling) {
            mDownloadChangeObserver.register();
            isCircling = true;
        }
    }

    private class DownloadChangeObserver extends ContentObserver {
        private ScheduledExecutorService scheduledExecutorService;
        private boolean isPolling;

        public DownloadChangeObserver() {
            // A null Handler means onChange is delivered directly instead of being posted to a
            // looper.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The first change after register starts fixed-rate polling; later changes are ignored
            // while isPolling is set. With no scheduler (before register or after unregister),
            // changes are dropped.
            if (scheduledExecutorService != null && !isPolling) {
                isPolling = true;
                scheduledExecutorService.scheduleAtFixedRate(progressRunnable, 0, CIRCLE_TIME, TimeUnit.MILLISECONDS);
            }

        }

        private Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        };

        DownloadManager mManager;

        /**
         * Reads every running or paused row the manager returns, not only the registered paths;
         * paused rows are read but skipped by the switch. Rows whose path has no listener are
         * passed on and ignored in progressCallback.
         */
        private void updateProgress() {
            Cursor cursor = null;
            long downloadTotal = 0;
            long downloadSoFar = 0;
            int status = -1;
            if (mManager == null) {
                mManager = (DownloadManager) ResDownloaderSDK.sContext.getSystemService(Context.DOWNLOAD_SERVICE);
            }
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterByStatus(DownloadManager.STATUS_RUNNING |
                    DownloadManager.STATUS_PAUSED);
            cursor = mManager.query(query);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (localUri != null) {
                        // Turns the file URI into a plain path so it can equal the map keys built
                        // with File.getAbsolutePath.
                        localUri = Uri.parse(localUri).getPath();
                    }
                    switch (status) {
                        case DownloadManager.STATUS_RUNNING:
                            downloadSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            downloadTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            // Example: 250000 of 1000000 bytes gives 0.25. An unknown total (-1)
                            // or zero gives 0 instead of dividing.
                            float progress = downloadTotal <= 0 ? 0 : downloadSoFar * 1.0f / downloadTotal;
                            progressCallback(localUri, progress);
                            break;
                    }
                }
                cursor.close();
            }
        }

        /**
         * Watches the downloads provider URI and its descendants. A fresh scheduler is created
         * each time because unregister shuts the previous one down.
         */
        public void register() {
            Context context = ResDownloaderSDK.sContext;
            context.getContentResolver().registerContentObserver(
                    Uri.parse("content://downloads/my_downloads"), true, this);
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }

        /**
         * isPolling is reset only when a live scheduler existed, so after the next register the
         * first change starts polling again.
         */
        public void unregister() {
            Context context = ResDownloaderSDK.sContext;
            context.getContentResolver().unregisterContentObserver(this);
            if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
                scheduledExecutorService.shutdown();
                scheduledExecutorService = null;
                isPolling = false;
            }
        }
    }

    /**
     * Runs on the scheduler thread, so listeners receive onProgress off the main thread. Being
     * synchronized with the register and completion methods keeps a list from changing while it is
     * iterated here.
     */
    private synchronized void progressCallback(String absolutePath, float progress) {
        List<Downloader.DownloaderListener> listeners = getListeners(absolutePath);
        if (listeners != null) {
            for (Downloader.DownloaderListener listener : listeners) {
                listener.onProgress(progress);
            }
        }
    }

    /**
     * Called by the completion receiver when the finished file is missing. Listeners are told once
     * and dropped, then adjustRunnable may stop polling.
     */
    synchronized void failedCallback(String absolutePath) {
        List<Downloader.DownloaderListener> listeners = getListeners(absolutePath);
        if (listeners != null) {
            for (Downloader.DownloaderListener listener : listeners) {
                listener.onFailed(absolutePath);
            }
            mListenerMap.remove(absolutePath);
        }
        adjustRunnable();
    }

    /**
     * Passes the same path as both arguments of onSuccess.
     */
    synchronized void successCallback(String absolutePath) {
        List<Downloader.DownloaderListener> listeners = getListeners(absolutePath);
        if (listeners != null) {
            for (Downloader.DownloaderListener listener : listeners) {
                listener.onSuccess(absolutePath, absolutePath);
            }
            mListenerMap.remove(absolutePath);
        }
        adjustRunnable();
    }

    private List<Downloader.DownloaderListener> getListeners(String absolutePath) {
        return  mListenerMap.get(absolutePath);
    }
}
