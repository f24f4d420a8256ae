/*
 * Drives the service through ServiceHost and waits on its broadcasts between steps. Downloads
 * start only after the cache switch has reported, and the save starts only after no URL is still
 * pending.
 */
package com.lordezo.abdelbasset;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * The README's example, run only when named:
 * mvn -q test -Dtest=AudioCacheExample -Durls="URL1 URL2" -Dcache=NAME
 * It starts the service, switches to the cache file NAME, downloads each URL, saves the cache and
 * prints what the service broadcast and where the files are.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    @Rule
    public final ServiceHost host = new ServiceHost();

    @Test
    public void downloadIntoTheCache() throws Exception {
        String cache = System.getProperty("cache", "example");
        // Without the urls property the list holds one empty string, because splitting "" yields
        // [""].
        List<String> urls = Arrays.asList(System.getProperty("urls", "").trim().split("\\s+"));
        AudioCacheService service = host.service;

        service.switchCache(cache, true);
        // Either LOADED for this name or any ERROR ends the wait, so a cache name with no file on
        // disk still lets the run go on.
        host.runUntil(() -> !host.received("LOADED", cache).isEmpty() || !host.received("ERROR", null).isEmpty());
        for (String url : urls) host.send(host.action("DOWNLOAD", url));
        host.runUntil(() -> urls.stream().noneMatch(service::isPendingDownload));
        host.send(new Intent("com.lordezo.abdelbasset.AudioCache.action.SAVE_CACHE", null, host.application, AudioCacheService.class));
        host.runUntil(() -> !host.received("SAVED", cache).isEmpty());

        for (Intent broadcast : host.broadcasts) {
            StringBuilder line = new StringBuilder(broadcast.getAction());
            // Extras are printed sorted by key, each key cut to its last dotted segment, for
            // example "FILENAME=example".
            for (String key : new TreeSet<>(broadcast.getExtras().keySet()))
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(broadcast.getExtras().get(key));
            System.out.println(line);
        }
        for (String url : urls) {
            // A URL with no item gives "", which never exists as a file, so its line reports no
            // file.
            File file = new File(service.getCachePath(url));
            System.out.println(url + " -> " + file + (file.exists() ? " (" + file.length() + " bytes)" : " (no file)"));
        }
        System.out.println("cache file: " + host.application.getFileStreamPath(cache));
    }
}
