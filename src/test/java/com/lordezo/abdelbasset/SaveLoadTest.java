/*
 * Tests of saving, loading, switching and merging cache files through the service. They use
 * SAVE_CACHE and LOAD_CACHE intents, switchCache and the AudioCacheLoader, and wait on the SAVED,
 * LOADED and ERROR broadcasts. registerCache(name, null) drops a registered cache, so the next
 * switch to that name has to read the file.
 */
package com.lordezo.abdelbasset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {

    @Rule
    public final ServiceHost host = new ServiceHost();

    /**
     * The intent targets AudioCacheService, and FILENAME names the private file to write.
     */
    private Intent saveCache(String filename) {
        return new Intent("com.lordezo.abdelbasset.AudioCache.action.SAVE_CACHE", null, host.application, AudioCacheService.class)
                .putExtra("com.lordezo.abdelbasset.extra.FILENAME", filename);
    }

    /** Puts a cached, downloaded item with a path into the current cache. */
    private void putItem(String url) {
        // The path is built from the URL's hash code and set on the current map directly rather
        // than allocated.
        host.service.currentCache.setPath(url, "/cache/" + url.hashCode() + ".mp3");
        host.service.setCacheFlag(url, true);
        host.service.setItemStatus(url, CacheItem.Status.DOWNLOADED);
    }

    private void saveAs(String filename) throws Exception {
        host.send(saveCache(filename));
        host.runUntil(() -> !host.received("SAVED", filename).isEmpty());
    }

    @Test
    public void saveWritesTheFileOnlyIfChangedSkipsAnUnchangedCache() throws Exception {
        putItem("http://127.0.0.1:1/save/a.mp3");
        saveAs("save-test");
        assertTrue(host.application.getFileStreamPath("save-test").exists());

        // Nothing has changed since the save, so with ONLY_IF_CHANGED no service may be started,
        // and peekNextStartedService must return null.
        host.send(saveCache("save-test").putExtra("com.lordezo.abdelbasset.extra.ONLY_IF_CHANGED", true));
        assertEquals(null, shadowOf(host.application).peekNextStartedService());
    }

    @Test
    public void switchLoadsTheSavedItemsAndKeepsThoseSetMeanwhile() throws Exception {
        String saved = "http://127.0.0.1:1/switch/saved.mp3";
        String meanwhile = "http://127.0.0.1:1/switch/meanwhile.mp3";
        putItem(saved);
        host.service.setItemStatus("http://127.0.0.1:1/switch/queued.mp3", CacheItem.Status.QUEUED);
        String path = host.service.getCachePath(saved);
        saveAs("switch-test");
        // Dropping the registration of the saved name means the switch has to read the file.
        AudioCacheService.registerCache("switch-test", null);

        host.service.switchCache("switch-test", true);
        // The name changes at once, but items arrive only with LOADED, so the saved item isn't
        // there yet.
        assertEquals("switch-test", host.service.currentFilename);
        assertFalse(host.service.isLoaded(saved));
        // This item is set between the switch and LOADED, and it must survive the load.
        host.service.setItemStatus(meanwhile, CacheItem.Status.QUEUED);
        host.runUntil(() -> !host.received("LOADED", "switch-test").isEmpty());

        assertTrue(host.service.isCached(saved));
        assertEquals(path, host.service.getCachePath(saved));
        assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(saved).status);
        // The item queued before the switch and the one set meanwhile both keep QUEUED, while the
        // saved item comes back with its path, flag and status.
        assertEquals(CacheItem.Status.QUEUED, host.service.getItem("http://127.0.0.1:1/switch/queued.mp3").status);
        assertEquals(CacheItem.Status.QUEUED, host.service.getItem(meanwhile).status);

        // to a registered name the outgoing items are merged in
        AudioCacheService.registerCache("switch-registered", new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null));
        host.service.switchCache("switch-registered", true);
        assertTrue(host.service.isCached(saved));
        assertEquals(CacheItem.Status.QUEUED, host.service.getItem(meanwhile).status);
    }

    @Test
    public void aMissingOrUnreadableFileIsAnError() throws Exception {
        // No file exists under this name, so exactly one ERROR is awaited.
        host.service.switchCache("load-missing", true);
        host.runUntil(() -> host.received("ERROR", null).size() == 1);

        // A one-field line makes loadFrom throw, so LOAD_CACHE must give a second ERROR and no
        // LOADED.
        Files.write(host.application.getFileStreamPath("load-unreadable").toPath(), "not a cache\n".getBytes());
        host.send(new Intent("com.lordezo.abdelbasset.AudioCache.action.LOAD_CACHE", null, host.application, AudioCacheService.class)
                .putExtra("com.lordezo.abdelbasset.extra.FILENAME", "load-unreadable"));
        host.runUntil(() -> host.received("ERROR", null).size() == 2);
        assertTrue(host.received("LOADED", null).isEmpty());
    }

    @Test
    public void mergeAndDeleteAdoptsAnOldFile() throws Exception {
        String old = "http://127.0.0.1:1/merge/old.mp3";
        String current = "http://127.0.0.1:1/merge/current.mp3";
        // The old cache is saved under its own name and then unregistered, so the loader must read
        // it from disk.
        host.service.switchCache("merge-old", false);
        putItem(old);
        saveAs("merge-old");
        AudioCacheService.registerCache("merge-old", null);
        host.service.switchCache("merge-current", false);
        putItem(current);

        // MERGE_AND_DELETE goes to the loader and comes back on its LOADED broadcast; the wait
        // needs both that broadcast and the old file gone.
        host.application.startService(new Intent(host.application, AudioCacheLoader.class)
                .putExtra("com.lordezo.abdelbasset.extra.FILENAME", "merge-old")
                .putExtra("com.lordezo.abdelbasset.extra.MERGE_AND_DELETE", true));
        File oldFile = host.application.getFileStreamPath("merge-old");
        host.runUntil(() -> !host.received("LOADED", "merge-old").isEmpty() && !oldFile.exists());

        assertTrue(host.service.isCached(old));
        assertTrue(host.service.isCached(current));
        // The old items end up in the current map, the old name is no longer registered, and
        // wasNotFound reports it.
        assertTrue(AudioCacheService.getCache("merge-current").isCached(old));
        assertEquals(null, AudioCacheService.getCache("merge-old"));
        assertTrue(AudioCacheService.wasNotFound(host.application, "merge-old"));
    }
}
