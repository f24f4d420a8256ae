/*
 * Download tests run through ServiceHost with URLs from host.url. They cover two downloads into
 * the cache with autoplay, a repeated request answered from the cache, failed downloads that leave
 * no file, and deletion of a downloaded file.
 */
package com.lordezo.abdelbasset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public final ServiceHost host = new ServiceHost();

    @Test
    public void downloadsIntoTheCache() throws Exception {
        // Both URLs end in track.mp3, yet each must get its own file with its own body in the one
        // cache directory.
        String first = host.url("/dl/one/track.mp3");
        String second = host.url("/dl/two/track.mp3");
        Intent played = new Intent("com.lordezo.abdelbasset.test.PLAY");
        host.send(host.action("DOWNLOAD", first)
                .putExtra("com.lordezo.abdelbasset.extra.AUTOPLAY", true)
                .putExtra("com.lordezo.abdelbasset.extra.AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(host.application, 0, played, PendingIntent.FLAG_IMMUTABLE)));
        host.send(host.action("DOWNLOAD", second));
        host.runUntil(() -> host.received("DOWNLOADED", null).size() == 2);

        for (String url : new String[]{first, second}) {
            assertEquals(1, host.received("DOWNLOADING", url).size());
            assertEquals(1, host.received("DOWNLOADED", url).size());
            assertTrue(host.service.isCached(url));
            assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(url).status);
            File file = new File(host.service.getCachePath(url));
            assertEquals(host.service.getCacheDirectory(), file.getParent());
            // The file must hold exactly the bytes ServiceHost.body gives for the URL's path.
            assertArrayEquals(ServiceHost.body(new java.net.URL(url).getPath()), Files.readAllBytes(file.toPath()));
        }
        // The first download keeps the plain name taken from its URL.
        assertEquals("track.mp3", host.service.getCacheFileName(first));
        assertTrue(shadowOf(host.application).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.lordezo.abdelbasset.test.PLAY".equals(sent.getAction())));

        host.send(host.action("DOWNLOAD", first));
        // A cached URL is answered with ALREADY_IN_CACHE and no second DOWNLOADING, and the
        // foreground notification must already be stopped.
        host.runUntil(() -> !host.received("ALREADY_IN_CACHE", first).isEmpty());
        assertEquals(1, host.received("DOWNLOADING", first).size());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadIsAnErrorAndLeavesNoFile() throws Exception {
        String missing = host.url("/dl/missing.mp3");
        String page = host.url("/dl/page.html");
        // Both requests must end in ERROR, each leaving its item uncached, at ERROR and with no
        // file on its path.
        host.send(host.action("DOWNLOAD", missing));
        host.send(host.action("DOWNLOAD", page));
        host.runUntil(() -> host.received("ERROR", null).size() == 2);

        for (String url : new String[]{missing, page}) {
            assertEquals(CacheItem.Status.ERROR, host.service.getItem(url).status);
            assertFalse(host.service.isCached(url));
            assertFalse(new File(host.service.getCachePath(url)).exists());
        }
        // An empty URL is refused outright with false.
        assertFalse(host.service.download(""));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = host.url("/del/gone.mp3");
        host.send(host.action("DOWNLOAD", url));
        host.runUntil(() -> !host.received("DOWNLOADED", url).isEmpty());
        File file = new File(host.service.getCachePath(url));
        assertTrue(file.exists());

        // DELETE must remove the file, clear the cached flag and put the status back to READY.
        host.send(host.action("DELETE", url));
        host.runUntil(() -> !host.received("DELETED", url).isEmpty());
        assertFalse(file.exists());
        assertFalse(host.service.isCached(url));
        assertEquals(CacheItem.Status.READY, host.service.getItem(url).status);
    }
}
