/*
 * Loads a saved audio cache on the service's worker thread. The name in FILENAME is resolved among
 * the app's private files and parsed into a fresh AudioCacheMap, which is registered with
 * AudioCacheService under that name only if parsing succeeds. Each request ends in exactly one
 * local broadcast that carries the name and the request's MERGE_AND_DELETE flag back, false when
 * absent.
 */
package com.lordezo.abdelbasset;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache, registers it under that name and
 * reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.lordezo.abdelbasset.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // FILE_NOT_FOUND is the default and is kept only when the file is absent; an IOException
        // while parsing turns it into ERROR and registers nothing.
        String action = "com.lordezo.abdelbasset.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists()) {
            // The map has no delete listener, so items evicted during the load lose their files
            // unreported.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            try {
                cache.loadFrom(file);
                AudioCacheService.registerCache(filename, cache);
                action = "com.lordezo.abdelbasset.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException exc) {
                action = "com.lordezo.abdelbasset.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lordezo.abdelbasset.extra.FILENAME", filename);
        broadcast.putExtra("com.lordezo.abdelbasset.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lordezo.abdelbasset.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
