/*
 * Starts a DownloadManager download into the public Downloads folder and attaches a listener in
 * DownloadProgressChecker under the destination file's absolute path. SystemDownloadComplete later
 * reports completion by looking up that same path. getFileName is a separate helper that strips
 * the path, query and last extension from a URL.
 */
package com.talvetra.resdownloader.manager.downloadmanager;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class Downloader {
    /**
     * Every download is requested with a generic binary MIME type.
     */
    public static void download(Context context, String url, String name, DownloaderListener listener) {
        startDownload(context, url, name, "application/octet-stream",listener);
    }

    /**
     * Always returns true. The id from enqueue is not kept, so progress and completion are matched
     * by file path only.
     */
    private static boolean startDownload(Context context, String url, String name, String mimeType, DownloaderListener listener) {
        Log.e("MainActivity---", "startDownload: ");
        File downloadDir =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(downloadDir.getAbsolutePath(), name);
        // An older file of the same name is deleted first, so the destination name is free before
        // the request is queued.
        if (file.exists()) {
            file.delete();
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        // 设置下载文件的路径
        request.setTitle("资源");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setMimeType(mimeType);
        request.setVisibleInDownloadsUi(false);

        manager.enqueue(request);
        // The key is the same Downloads directory plus name that the request writes to, matching
        // the path the receiver derives from the local URI.
        DownloadProgressChecker.getInstance().registerProgress(file.getAbsolutePath(), listener);
        return true;
    }

    public interface DownloaderListener {
        void onProgress(float percent);
        void onSuccess(String absolutePath,String originPath);
        void onFailed(String absolutePath);
    }

    public static String getFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int slashIndex = url.lastIndexOf("/");
        int qIndex = url.lastIndexOf("?");
        String fileName;
        if (qIndex > slashIndex) {
            fileName = url.substring(slashIndex + 1, qIndex);
        } else {
            fileName = url.substring(slashIndex + 1);
        }
        if (fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        return fileName;
    }
}
