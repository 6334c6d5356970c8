/*
 * Tests the broadcast side. On ACTION_DOWNLOAD_COMPLETE for an id, that download's listeners hear
 * onSuccess if the destination file exists and onFailed otherwise. They are then dropped, so a
 * repeated broadcast is silent. A notification click opens the system downloads view through a
 * chooser.
 */
package com.talvetra.resdownloader.manager.downloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.talvetra.resdownloader.manager.ResDownloaderSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemDownloadCompleteTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records callbacks in arrival order so the test can compare the whole sequence.
     */
    private final List<String> heard = new ArrayList<>();

    private Downloader.DownloaderListener recorder() {
        return new Downloader.DownloaderListener() {
            @Override
            public void onProgress(float percent) {
            }

            @Override
            public void onSuccess(String absolutePath, String originPath) {
                heard.add("success " + absolutePath + " " + originPath);
            }

            @Override
            public void onFailed(String absolutePath) {
                heard.add("failed " + absolutePath);
            }
        };
    }

    /**
     * Sends one completion broadcast per id, then idles the main looper so the receiver has run
     * before the caller asserts.
     */
    private void complete(long... ids) {
        for (long id : ids) {
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completionTellsSuccessOrFailureOnceThenDropsTheListeners() throws Exception {
        ResDownloaderSDK.init(app);
        Downloader.download(app, "http://h/a.zip", "资源 a.zip", recorder());
        Downloader.download(app, "http://h/b.zip", "b.zip", recorder());
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        File first = new File(shadowOf(manager.getRequest(0)).getDestination().getPath());
        File second = new File(shadowOf(manager.getRequest(1)).getDestination().getPath());
        // Android reports the destination percent-encoded; onSuccess still gets the decoded
        // absolute path.
        manager.getRequest(0).setDestinationUri(Uri.fromFile(first)); // as Android reports it, percent-encoded
        first.getParentFile().mkdirs();
        // Only the first download's file exists, so id 1 must report failure.
        first.createNewFile();

        complete(0, 1);
        // Both onSuccess arguments are the same plain absolute path.
        List<String> expected = Arrays.asList("success " + first.getAbsolutePath() + " " + first.getAbsolutePath(),
                "failed " + second.getAbsolutePath());
        assertEquals(expected, heard);

        // The second round adds nothing, which shows the listeners were removed after their first
        // result.
        complete(0, 1);
        assertEquals(expected, heard);
    }

    @Test
    public void notificationClickOpensTheDownloadsViewInANewTask() {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        // The downloads view is wrapped in a chooser intent rather than started directly.
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, target.getAction());
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver, not
        // from an activity context.
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
