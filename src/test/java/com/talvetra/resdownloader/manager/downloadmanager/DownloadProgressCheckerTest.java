/*
 * Tests the progress side of DownloadProgressChecker, a shared singleton that keeps listeners per
 * file path in mListenerMap. A change notification on the downloads URI makes listeners of running
 * downloads hear bytes so far over total size. Paused downloads produce no report, and rapid
 * changes do not produce one report each. Because the singleton outlives each test, an after-hook
 * clears what the tests registered.
 */
package com.talvetra.resdownloader.manager.downloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.talvetra.resdownloader.manager.ResDownloaderSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadProgressCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * getInstance returns the shared checker, so registrations carry over between tests unless
     * removed in dropListeners.
     */
    private final DownloadProgressChecker checker = DownloadProgressChecker.getInstance();

    private static Downloader.DownloaderListener progressInto(BlockingQueue<Float> heard) {
        return new Downloader.DownloaderListener() {
            @Override
            public void onProgress(float percent) {
                heard.add(percent);
            }

            @Override
            public void onSuccess(String absolutePath, String originPath) {
            }

            @Override
            public void onFailed(String absolutePath) {
            }
        };
    }

    @After
    public void dropListeners() {
        // Calls failedCallback for every path still registered so the next test starts empty;
        // these listeners ignore onFailed.
        for (String path : checker.mListenerMap.keySet()) {
            checker.failedCallback(path);
        }
    }

    @Test
    public void runningDownloadsHearBytesSoFarOverTotalEvery500msAndPausedOnesStaySilent() throws Exception {
        ResDownloaderSDK.init(app);
        BlockingQueue<Float> running = new LinkedBlockingQueue<>();
        BlockingQueue<Float> paused = new LinkedBlockingQueue<>();
        // The space and Chinese characters in the name make the destination URI percent-encoded
        // once set as below.
        Downloader.download(app, "http://h/a.zip", "资源 a.zip", progressInto(running));
        Downloader.download(app, "http://h/b.zip", "b.zip", progressInto(paused));
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest first = shadowOf(manager.getRequest(0));
        first.setStatus(DownloadManager.STATUS_RUNNING);
        first.setBytesSoFar(50);
        first.setTotalSize(200);
        // The listener hears progress only because this encoded destination is matched back to the
        // plain path it was registered under.
        manager.getRequest(0).setDestinationUri(Uri.fromFile(new File(first.getDestination().getPath()))); // as Android reports it
        shadowOf(manager.getRequest(1)).setStatus(DownloadManager.STATUS_PAUSED);

        // Three notifications in a row check that reports are spaced out rather than sent once per
        // change.
        for (int change = 0; change < 3; change++) {
            app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        }

        // 50 bytes of 200 gives 0.25.
        assertEquals(0.25f, running.poll(2, TimeUnit.SECONDS), 0f);
        long firstHeard = System.nanoTime();
        assertEquals(0.25f, running.poll(2, TimeUnit.SECONDS), 0f);
        // The repeated report comes more than 250 ms after the first, not immediately.
        assertTrue(System.nanoTime() - firstHeard > TimeUnit.MILLISECONDS.toNanos(250));
        assertTrue(paused.isEmpty());
    }

    @Test
    public void registerProgressIgnoresANullListenerAndAddsTheSameListenerOnce() {
        ResDownloaderSDK.init(app);
        Downloader.DownloaderListener listener = progressInto(new LinkedBlockingQueue<>());
        // A null listener registers nothing, not even an empty entry for the path, and a listener
        // added twice for one path is kept once.
        checker.registerProgress("/d/a.zip", null);
        checker.registerProgress("/d/b.zip", listener);
        checker.registerProgress("/d/b.zip", listener);

        assertFalse(checker.mListenerMap.containsKey("/d/a.zip"));
        assertEquals(1, checker.mListenerMap.get("/d/b.zip").size());
    }
}
