/*
 * Runs the library end to end under Robolectric, with the shadow DownloadManager playing
 * Android's. The app side initializes the SDK and starts two downloads named from their URLs. The
 * test then marks the first request running and signals a content change so progress is reported.
 * Next it writes the first file and broadcasts completion for both ids. The listeners only print
 * what they hear, and nothing is asserted.
 */
package com.talvetra.resdownloader.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.talvetra.resdownloader.manager.ResDownloaderSDK;
import com.talvetra.resdownloader.manager.downloadmanager.Downloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's example: an app downloads two resources, while Robolectric's DownloadManager
 * plays Android's. Run it with: mvn -B -q test -Dtest=DownloadExample
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void downloadTwoResources() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The app's part.
        ResDownloaderSDK.init(app);
        CountDownLatch progressed = new CountDownLatch(1);
        String[] urls = {"https://res.example/packs/forest.v2.zip?sig=1", "https://res.example/packs/desert.zip"};
        for (String url : urls) {
            // getFileName drops the query and the last extension, so "forest.v2.zip?sig=1" becomes
            // "forest.v2", and appending ".zip" gives "forest.v2.zip".
            String name = Downloader.getFileName(url) + ".zip";
            Downloader.download(app, url, name, new Downloader.DownloaderListener() {
                @Override
                public void onProgress(float percent) {
                    System.out.println(name + " progress " + percent);
                    progressed.countDown();
                }

                @Override
                public void onSuccess(String absolutePath, String originPath) {
                    System.out.println(name + " downloaded to " + absolutePath);
                }

                @Override
                public void onFailed(String absolutePath) {
                    System.out.println(name + " failed, no file at " + absolutePath);
                }
            });
        }

        // Android's part: the first download runs and finishes, the second ends with no file.
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // The shadow numbers requests from 0 in enqueue order, which matches the ids broadcast
        // below.
        ShadowDownloadManager.ShadowRequest first = shadowOf(manager.getRequest(0));
        first.setStatus(DownloadManager.STATUS_RUNNING);
        first.setBytesSoFar(300);
        // 300 of 1200 bytes is reported to the listener as 0.25.
        first.setTotalSize(1200);
        app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        // The await result is ignored; after two seconds the example goes on even without a
        // progress report.
        progressed.await(2, TimeUnit.SECONDS);
        File file = new File(first.getDestination().getPath());
        file.getParentFile().mkdirs();
        // Only the first destination gets a file, so id 0 completes as success and id 1 as failed.
        Files.write(file.toPath(), new byte[1200]);
        for (long id = 0; id < urls.length; id++) {
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        // Broadcasts are delivered on the main looper, so idling it runs the completion receiver
        // before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
