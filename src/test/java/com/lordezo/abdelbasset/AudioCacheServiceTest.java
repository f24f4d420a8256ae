/*
 * Robolectric tests of AudioCacheService and AudioCacheMap, run through ServiceHost and waiting on
 * the broadcasts it received rather than on time. They cover the notification channel made on
 * start, status that follows the downloader's broadcasts, the item accessors reached through the
 * binder with their STATUS_CHANGE broadcasts, and eviction once the map passes its size.
 */
package com.lordezo.abdelbasset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Rule
    public final ServiceHost host = new ServiceHost();

    @Test
    public void startCreatesTheChannelAndFollowsTheDownloader() throws Exception {
        NotificationManager notifications = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));

        String url = "http://127.0.0.1:1/start/held.mp3";
        // The item is queued first so that the faked downloader broadcast has something to move
        // on.
        host.service.setItemStatus(url, CacheItem.Status.QUEUED);
        Intent downloading = new Intent("com.lordezo.abdelbasset.FileDownloader.broadcast.DOWNLOADING");
        downloading.putExtra("com.lordezo.abdelbasset.extra.FROM_URI", url);
        // The cache name differs from the current one, yet the item's status must still become
        // DOWNLOADING.
        downloading.putExtra("com.lordezo.abdelbasset.extra.AUDIO_CACHE_FILENAME", "start-other-file");
        LocalBroadcastManager.getInstance(host.application).sendBroadcast(downloading);
        host.runUntil(() -> !host.received("DOWNLOADING", url).isEmpty());

        assertEquals(CacheItem.Status.DOWNLOADING, host.service.getItem(url).status);
    }

    @Test
    public void itemsThroughTheBinder() throws Exception {
        ServiceBinder<?> binder = (ServiceBinder<?>) host.service.onBind(new Intent(host.application, AudioCacheService.class));
        assertSame(host.service, binder.getService());

        String url = "http://127.0.0.1:1/binder/item.mp3";
        assertFalse(host.service.isLoaded(url));
        // An unknown key reads as READY without being added; the setPriority call below is what
        // adds it.
        assertEquals(CacheItem.Status.READY, host.service.getItem(url).status);
        host.service.setPriority(url, 3);
        assertTrue(host.service.isLoaded(url));
        assertFalse(host.service.isCached(url));
        host.service.setCacheFlag(url, true);
        host.service.setItemStatus(url, CacheItem.Status.DOWNLOADED);
        assertTrue(host.service.isCached(url));
        assertEquals(3, host.service.getItem(url).priority);
        host.service.setPriorityAndStatus(url, 7, CacheItem.Status.QUEUED);
        assertEquals(7, host.service.getItem(url).priority);
        assertEquals(CacheItem.Status.QUEUED, host.service.getItem(url).status);
        // No path was ever set, so the path reads as "".
        assertEquals("", host.service.getCachePath(url));

        // Exactly two STATUS_CHANGE broadcasts are expected, DOWNLOADED and then QUEUED, each with
        // the URL in FILE; the priority and flag setters send none.
        host.runUntil(() -> host.received("STATUS_CHANGE", null).size() == 2);
        List<String> statuses = new ArrayList<>();
        for (Intent change : host.received("STATUS_CHANGE", null)) {
            assertEquals(url, change.getStringExtra("com.lordezo.abdelbasset.extra.FILE"));
            statuses.add(change.getStringExtra("com.lordezo.abdelbasset.extra.STATUS"));
        }
        assertEquals(List.of("DOWNLOADED", "QUEUED"), statuses);
    }

    @Test
    public void pastItsSizeTheMapDropsTheEldestAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The limit is 2, so the third and fourth new keys evict the first and second; the
        // listener records key, path and success for each eviction.
        AudioCacheMap map = new AudioCacheMap(2, (filename, path, success) -> deleted.add(filename + " " + path + " " + success));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        // allocatePath names the file after the URL, which is a.mp3 unless that name is taken.
        File first = new File(map.allocatePath("http://127.0.0.1:1/size/a.mp3"));
        assertTrue(first.createNewFile());
        map.setPath("http://127.0.0.1:1/size/a.mp3", first.getPath());
        // a folder that is not empty can't be deleted
        File second = new File(dir, "b.mp3");
        assertTrue(new File(second, "inside").mkdirs());
        map.setPath("http://127.0.0.1:1/size/b.mp3", second.getPath());
        // c evicts a, whose file is deleted (true); d evicts b, whose delete fails (false), though
        // b's entry is still removed.
        map.setFlag("http://127.0.0.1:1/size/c.mp3", true);
        map.setFlag("http://127.0.0.1:1/size/d.mp3", true);

        assertFalse(first.exists());
        assertEquals(List.of("http://127.0.0.1:1/size/a.mp3 " + first.getPath() + " true",
                "http://127.0.0.1:1/size/b.mp3 " + second.getPath() + " false"), deleted);
        assertFalse(map.isLoaded("http://127.0.0.1:1/size/b.mp3"));
        assertTrue(map.isCached("http://127.0.0.1:1/size/d.mp3"));
    }
}
