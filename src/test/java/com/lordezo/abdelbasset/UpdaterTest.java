/*
 * Checks what happens to a download started under one cache file when the service switches to
 * another cache before the download ends. Each test uses the ServiceHost rule to start the
 * service, queue a DOWNLOAD from the local server, switch caches and run the host until the
 * download is no longer pending. It then checks the broadcasts, that foreground was stopped, and
 * the files on disk.
 */
package com.lordezo.abdelbasset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    @Rule
    public final ServiceHost host = new ServiceHost();

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = host.url("/updater/late.mp3");
        host.service.switchCache("updater-a", false);
        host.send(host.action("DOWNLOAD", url));
        // The path is read while updater-a is current, so it names where this download belongs
        // even after the switch below.
        String path = host.service.getCachePath(url);
        host.service.switchCache("updater-b", false);
        // Both conditions are required, so the checks below do not run while the URL still counts
        // as pending.
        host.runUntil(() -> !host.received("DOWNLOADED", url).isEmpty() && !host.service.isPendingDownload(url));

        assertEquals(1, host.received("DOWNLOADED", url).size());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertTrue(new File(path).exists());

        AudioCacheService.registerCache("updater-a", null);
        host.service.switchCache("updater-a", false);
        // LOADED carries no FROM_URI, so it is looked up by the cache name through FILENAME.
        host.runUntil(() -> !host.received("LOADED", "updater-a").isEmpty());
        assertTrue(host.service.isCached(url));
        assertEquals(path, host.service.getCachePath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(url).status);
    }

    @Test
    public void aCacheFileNeitherRegisteredNorOnFileEndsTheDownload() throws Exception {
        String url = host.url("/updater/lost.mp3");
        host.service.switchCache("updater-lost", false);
        host.send(host.action("DOWNLOAD", url));
        host.service.switchCache("updater-other", false);
        // Registering updater-lost only after switching away, before runUntil lets the download
        // run, is the case under test. runUntil then waits only on the pending flag, since no
        // DOWNLOADED is expected.
        AudioCacheService.registerCache("updater-lost", null);
        host.runUntil(() -> !host.service.isPendingDownload(url));

        assertTrue(host.received("DOWNLOADED", url).isEmpty());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        // getFileStreamPath resolves the name inside the app's files directory.
        assertFalse(host.application.getFileStreamPath("updater-lost").exists());
    }
}
