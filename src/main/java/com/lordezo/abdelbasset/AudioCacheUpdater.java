/*
 * Handles one SET_DOWNLOADED request at a time on the worker thread inside a foreground
 * notification. The notification is removed after every intent, including intents of any other
 * action, which do nothing else. The cache is taken as registered, or else parsed from the private
 * file, then updated and written back to that same file.
 */
package com.lordezo.abdelbasset;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is marked
 * downloaded at PATH in the cache of AUDIO_CACHE_FILENAME (the registered one, else the one on
 * file), and that file is written. Reports SAVED with the extras it was given, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_upload).build());
        if ("com.lordezo.abdelbasset.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.lordezo.abdelbasset.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.lordezo.abdelbasset.extra.KEY");
            // This is prepared first, so every exit without a save reports ERROR carrying only
            // KEY, for example when the name is neither registered nor on file.
            Intent broadcast = new Intent("com.lordezo.abdelbasset.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("com.lordezo.abdelbasset.extra.KEY", key);
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            try {
                // A cache parsed here is not registered, so it lives only for this write.
                if (cache == null && file.exists()) {
                    cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                    cache.loadFrom(file);
                }
                if (cache != null) {
                    cache.setPath(key, intent.getStringExtra("com.lordezo.abdelbasset.extra.PATH"));
                    // Path, flag and status are all set before the save, so the file holds all
                    // three; a map parsed here has no status listener, so nothing reports the
                    // change.
                    cache.setFlag(key, true);
                    cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                    cache.saveTo(file);
                    broadcast = new Intent("com.lordezo.abdelbasset.AudioCacheUpdater.broadcast.SAVED");
                    // putExtras copies every extra of the request, so SAVED carries the same KEY,
                    // PATH and AUDIO_CACHE_FILENAME it was given.
                    broadcast.putExtras(intent);
                }
            } catch (IOException exc) {
                // reported as ERROR
            }
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
