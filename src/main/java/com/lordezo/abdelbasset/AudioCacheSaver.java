/*
 * Saves one registered cache on the worker thread while a foreground notification on the
 * "audio_cache" channel keeps the service running. The cache is looked up under FILENAME and
 * written over the private file of that name. One broadcast carries the name back, and then the
 * notification is removed.
 */
package com.lordezo.abdelbasset;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the registered cache of FILENAME to the app's private file of that name, in the
 * foreground, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_upload).build());
        String filename = intent.getStringExtra("com.lordezo.abdelbasset.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR stays when no cache is registered under the name or the write fails; only a
        // finished write gives SAVED.
        String action = "com.lordezo.abdelbasset.AudioCacheSaver.broadcast.ERROR";
        try {
            if (cache != null) {
                cache.saveTo(getFileStreamPath(filename));
                action = "com.lordezo.abdelbasset.AudioCacheSaver.broadcast.SAVED";
            }
        } catch (IOException exc) {
            // reported as ERROR
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lordezo.abdelbasset.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
