/*
 * Tests Downloader's two static entry points. download deletes any existing file of the given name
 * in the public Downloads directory and enqueues one request per call. getFileName reduces a URL
 * to its last path segment without query or extension.
 */
package com.talvetra.resdownloader.manager.downloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Environment;

import com.talvetra.resdownloader.manager.ResDownloaderSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    @Test
    public void downloadEnqueuesOneHiddenRequestPerCallAfterDeletingTheStaleFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // init keeps getApplicationContext of what it is given, so wrapping the application still
        // stores the application itself.
        ResDownloaderSDK.init(new ContextWrapper(app));
        assertSame(app, ResDownloaderSDK.sContext);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File stale = new File(downloads, "a.zip");
        assertEquals(true, stale.createNewFile());

        // A null listener is accepted; the download is still enqueued.
        Downloader.download(app, "http://h/a.zip", "a.zip", null);
        Downloader.download(app, "http://h/b.zip", "b.zip", null);

        assertFalse(stale.exists());
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(2, manager.getRequestCount());
        String[] names = {"a.zip", "b.zip"};
        for (int id = 0; id < names.length; id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
            assertEquals(Uri.parse("http://h/" + names[id]), request.getUri());
            // The destination is always the public Downloads directory plus the given name.
            assertEquals(Uri.fromFile(new File(downloads, names[id])), request.getDestination());
            // Every request has the same title and the octet-stream type. It is hidden from
            // notifications and from the Downloads UI.
            assertEquals("资源", request.getTitle().toString());
            assertEquals("application/octet-stream", request.getMimeType().toString());
            assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, request.getNotificationVisibility());
            assertFalse(request.getVisibleInDownloadsUi());
        }
    }

    @Test
    public void getFileNameKeepsTheLastSegmentWithoutQueryAndExtension() {
        // The query is cut first and only the last extension is removed, so "pack.v2" keeps its
        // inner dot; a segment with no dot comes back whole.
        assertEquals("pack.v2", Downloader.getFileName("http://h/a/pack.v2.zip?x=1"));
        assertEquals("pack", Downloader.getFileName("http://h/a/pack"));
        assertEquals("", Downloader.getFileName(""));
    }
}
