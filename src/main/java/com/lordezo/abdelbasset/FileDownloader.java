/*
 * Requests are handled one at a time on the worker thread. Each gets DOWNLOADING first, then a
 * checked HTTP GET whose body is streamed to the file, then exactly one of DOWNLOADED, CANCELLED
 * or ERROR. Every broadcast echoes the request's URL, path, cache name and autoplay extras. The
 * stopped flag is the only state shared between threads: onDestroy sets it and the copy loop polls
 * it.
 */
package com.lordezo.abdelbasset;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH off the main thread and reports through local broadcasts. A
 * failed or stopped download leaves no partial file behind.
 */
public class FileDownloader extends IntentService {

    /**
     * It is volatile because it is written on the main thread and read on the worker thread; once
     * set, it stays set for this instance.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra("com.lordezo.abdelbasset.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.lordezo.abdelbasset.extra.TO_PATH"));
        // This is set only just before the output is opened, so an earlier failure, such as an
        // existing file without OVERWRITE, never deletes a file this request didn't write.
        boolean writing = false;
        HttpURLConnection connection = null;
        send(report(intent, "com.lordezo.abdelbasset.FileDownloader.broadcast.DOWNLOADING"));
        try {
            if (file.exists() && !intent.getBooleanExtra("com.lordezo.abdelbasset.extra.OVERWRITE", false))
                throw new IOException("file already exists: " + file);
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.lordezo.abdelbasset.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 2xx counts; a 404, for example, throws and ends as ERROR.
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.lordezo.abdelbasset.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptableTypes != null) {
                for (String unacceptableType : unacceptableTypes) {
                    // Parameters are cut off and case is ignored, so "Text/HTML; charset=utf-8"
                    // matches "text/html".
                    if (type.split(";")[0].trim().equalsIgnoreCase(unacceptableType))
                        throw new IOException("unacceptable content type: " + type);
                }
            }
            // This is -1 when the server sends no length, and PROGRESS passes it on unchanged as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // The flag is checked after each read, so after a stop at most one read of up
                    // to 16384 bytes is discarded.
                    if (this.stopped) break;
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Sends one PROGRESS per read with the running total, for example 16384 and
                    // then 32768 when reads fill the buffer.
                    send(report(intent, "com.lordezo.abdelbasset.FileDownloader.broadcast.PROGRESS")
                            .putExtra("com.lordezo.abdelbasset.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.lordezo.abdelbasset.extra.TOTAL_BYTES", totalBytes));
                }
            }
            // The streams are closed by this point, so the partial file can be deleted.
            if (this.stopped) {
                file.delete();
                send(report(intent, "com.lordezo.abdelbasset.FileDownloader.broadcast.CANCELLED"));
            } else {
                send(report(intent, "com.lordezo.abdelbasset.FileDownloader.broadcast.DOWNLOADED"));
            }
        } catch (IOException | RuntimeException exc) {
            if (writing) file.delete();
            // String.valueOf turns a null message into "null", so ERROR_MESSAGE is always present.
            send(report(intent, "com.lordezo.abdelbasset.FileDownloader.broadcast.ERROR")
                    .putExtra("com.lordezo.abdelbasset.extra.ERROR_MESSAGE", String.valueOf(exc.getMessage())));
        } finally {
            // This runs on success, stop and error alike.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A broadcast of the given action that carries the request's extras back.
     */
    private static Intent report(Intent request, String action) {
        // Only these five extras are copied; absent strings come back as null extras and AUTOPLAY
        // as false.
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lordezo.abdelbasset.extra.FROM_URI", request.getStringExtra("com.lordezo.abdelbasset.extra.FROM_URI"));
        broadcast.putExtra("com.lordezo.abdelbasset.extra.TO_PATH", request.getStringExtra("com.lordezo.abdelbasset.extra.TO_PATH"));
        broadcast.putExtra("com.lordezo.abdelbasset.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.lordezo.abdelbasset.extra.AUDIO_CACHE_FILENAME"));
        broadcast.putExtra("com.lordezo.abdelbasset.extra.AUTOPLAY", request.getBooleanExtra("com.lordezo.abdelbasset.extra.AUTOPLAY", false));
        broadcast.putExtra("com.lordezo.abdelbasset.extra.AUTOPLAY_INTENT", request.<Parcelable>getParcelableExtra("com.lordezo.abdelbasset.extra.AUTOPLAY_INTENT"));
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
