/*
 * Handles DownloadManager broadcasts. On completion it looks up the finished download by id, turns
 * its local URI into a file path, and reports success or failure to DownloadProgressChecker
 * depending on whether a file exists at that path. On a notification click it opens a chooser for
 * the system downloads view. The path must match the one Downloader registered, or no listener is
 * found and only adjustRunnable runs.
 */
package com.talvetra.resdownloader.manager.downloadmanager;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class SystemDownloadComplete extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Defaults to -1 when the extra is absent; a query for that id finds no row, so
            // nothing is reported.
            long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Cursor cursor = null;
            try {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(new long[]{reference});
                cursor = downloadManager.query(query);

                if (cursor != null && cursor.moveToFirst()) {
                    String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (localUri != null) {
                        localUri = Uri.parse(localUri).getPath();
                    }
                    // A null local URI reaches callback, where new File(null) throws
                    // NullPointerException and the catch below handles it.
                    callback(localUri);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the cursor on every path, including after an exception.
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            Intent i = Intent.createChooser(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS, intent.getData()), "下载");
            // The receiver's context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    private void callback(String localUri) {
        File file = new File(localUri);
        // Success is decided only by whether the file exists; the row's status column is not read
        // here.
        if (file.exists()) {
            DownloadProgressChecker.getInstance().successCallback(localUri);
        } else {
            DownloadProgressChecker.getInstance().failedCallback(localUri);
        }
    }

    // 检查下载状态
    private void checkDownloadStatus(Context context, long taskId) {
        // Logs the status of one task by id. The paused and pending cases match but do nothing,
        // and any other status falls through silently.
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(taskId); // 筛选下载任务，传入任务ID，可变参数
        Cursor c = manager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    break;
                case DownloadManager.STATUS_PENDING:
                    break;
                case DownloadManager.STATUS_RUNNING:
                    Log.e("download_lc_", "正在下载.....");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    Log.e("download_lc_", "下载成功.....");
                    break;
                case DownloadManager.STATUS_FAILED:
                    Log.e("download_lc_", "下载失败.....");
                    break;
            }
        }
    }
}
