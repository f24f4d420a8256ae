/*
 * Runs an audio download cache as an Android service. It keeps one current AudioCacheMap of
 * URL-keyed items, starts helper services by intent to download, save, load and update cache
 * files, and listens for their local broadcasts to update item status, the pending-download set
 * and a foreground progress notification. It then re-broadcasts its own events for the rest of the
 * app. A static registry hands cache maps to other components by file name. Receivers exist only
 * between onCreate and onDestroy. A save is skipped unless lastChangeTime is later than
 * lastSaveTime.
 */
package com.lordezo.abdelbasset;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that handles the audio cache operations.
 */
public class AudioCacheService extends Service implements CacheOperations {

    /**
     * Name of the cache file the current map belongs to. It stays empty until switchCache sets it.
     * Helper broadcasts are compared against it to decide whether an event concerns the current
     * cache.
     */
    String currentFilename = "";
    /**
     * The map every delegating method acts on. onDestroy sets it to null, which is why each
     * delegate checks for null first.
     */
    AudioCacheMap currentCache;

    /**
     * Used both to register the helper receivers and to send this service's own broadcasts. It is
     * only assigned in onCreate, so the broadcast methods depend on onCreate having run.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs handed to the downloader or reported as downloading. It is created on first add and
     * reset to null once it empties, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Raised by one each time the download notification is shown and lowered by
     * onDownloadFinished. When it drops to zero or below it is clamped to 0, the cache is saved if
     * changed, and foreground mode ends.
     */
    private int activeDownloads;
    /**
     * File name of the save now in progress. startSaver drops a second request for the same name.
     * The saver receiver resets it to empty on SAVED, CANCELLED or ERROR for that name.
     */
    private String savingFilename;
    /**
     * A load waiting for the current save to end. The saver receiver starts it once any save
     * outcome arrives, and startLoader clears it when it starts that same name.
     */
    private String queuedLoadFilename = "";
    /**
     * File name of the plain load in progress. startLoader skips a repeat request for it. The
     * loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for the current
     * name.
     */
    private String loadingFilename;
    /**
     * Static, so it is shared by every instance and reachable through getCache without a service
     * reference. ConcurrentHashMap rejects null keys and values, which is why registerCache
     * filters out both.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Both timestamps start at 0, so hasChangedSinceSave stays false and nothing is saved until
     * the first markChanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Optional extra listener. It is told of each status change after the STATUS_CHANGE broadcast
     * and is skipped when null.
     */
    private CacheOperations.StatusListener statusListener;

    /**
     * The same limit is passed wherever this service builds a new AudioCacheMap: the constructor,
     * switchCache and onCreate.
     */
    static int getMaxCacheSize() { return 1024; }

    /**
     * Java runs field initializers before the constructor body, so deleteListener is already set
     * here. The status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        this.currentCache = new AudioCacheMap(getMaxCacheSize(), this.deleteListener);
    }

    /**
     * Each call counts one more active download. Reusing the same notification id means later
     * PROGRESS updates sent through notify replace this notification instead of adding another.
     */
    private void showForegroundNotification(Notification alreadyBuiltNotification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, alreadyBuiltNotification);
    }

    /**
     * Called from status changes and completed loads; the resulting timestamp is what
     * hasChangedSinceSave compares against lastSaveTime.
     */
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Tracks changes and broadcasts status updates.
     */
    private StatusListener defaultStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String cacheItemKey, CacheItem.Status newStatus) {

            // Recording the change first lets the next onDownloadFinished or onDestroy save pick
            // up status-only changes as well.
            AudioCacheService.this.markChanged();

            // send a status broadcast
            Intent broadcast = new Intent();
            // The status travels as its enum name string, and the item key under the FILE extra.
            broadcast.setAction("com.lordezo.abdelbasset.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.lordezo.abdelbasset.extra.STATUS", newStatus.name());
            broadcast.putExtra("com.lordezo.abdelbasset.extra.FILE", cacheItemKey);
            broadcastManager.sendBroadcast(broadcast);

            // The extra listener hears the change only after local receivers have been sent the
            // broadcast.
            if (statusListener != null)
                statusListener.onStatusChanged(cacheItemKey, newStatus);
        }
    };

    private void startUpdater(
            String cacheFilename,
            String key,
            String path,
            Intent callbackInfo) {
        // Used for downloads that finished for a cache file other than the current one. If any of
        // the three values is null or empty, nothing is started.
        if (cacheFilename == null ||
            cacheFilename.isEmpty() ||
            key == null ||
            key.isEmpty() ||
            path == null ||
            path.isEmpty()) return;

        // The explicit intent carries an action and targets AudioCacheUpdater directly. The
        // callback extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first. The three puts
        // that follow then override any same-named key, for example the downloader's
        // AUDIO_CACHE_FILENAME.
        Intent downloadedIntent = new Intent("com.lordezo.abdelbasset.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (callbackInfo != null) downloadedIntent.putExtras(callbackInfo.getExtras());
        downloadedIntent.putExtra("com.lordezo.abdelbasset.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        downloadedIntent.putExtra("com.lordezo.abdelbasset.extra.KEY", key);
        downloadedIntent.putExtra("com.lordezo.abdelbasset.extra.PATH", path);
        // ContextCompat calls startForegroundService on API 26 and above, and plain startService
        // below that.
        ContextCompat.startForegroundService(this, downloadedIntent);
    }

    /**
     * Registers the cache under the given file name, or unregisters it when the cache is null.
     */
    public static void registerCache(final String filename, AudioCacheMap cache) {
        // A null or empty name is ignored. The registry is created lazily on the first valid call.
        if (filename == null || filename.length() <= 0) return;
        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();
        // A null cache unregisters the name instead of storing it, since ConcurrentHashMap cannot
        // hold null values.
        if (cache != null) {
            cacheRegistry.put(filename, cache);
            return;
        }
        cacheRegistry.remove(filename);
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the file name. It returns
     * false for an empty name or when no flag was ever stored.
     */
    static boolean wasNotFound(final Context context, final String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * All three guards return silently. The caller gets no sign that no save was started.
     */
    private void startSaver(final String filename, AudioCacheMap cache) {
        if (filename == null) return;
        if (filename.length() <= 0) return;
        if (cache == null) return;
        // While a save of this name is in progress, further requests for it are dropped until a
        // saver broadcast resets savingFilename.
        if (filename.equals(savingFilename)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name. Registering the map first makes it findable
        // through getCache under exactly that name.
        registerCache(filename, cache);
        intent.putExtra("com.lordezo.abdelbasset.extra.FILENAME", filename);
        savingFilename = filename;

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(final String filename) {
        if (filename == null)
            return null;
        if (filename.length() <= 0)
            return null;
        return (cacheRegistry == null) ? null : cacheRegistry.get(filename);
    }

    /**
     * apply() queues the SharedPreferences write and returns without waiting for it to reach disk.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename == null ||
            filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Adopts the registered cache of the given file as the current one and deletes that file.
     * Returns false if no such cache is registered.
     */
    private boolean mergeAndDelete(final String filename) {
        // The current file name is refused, because the steps below would delete that file and
        // unregister its name.
        if (filename == null ||
            filename.length() <= 0 ||
            filename.equals(this.currentFilename))
            return false;

        boolean result = false;
        AudioCacheMap cacheToMergeAndDelete = AudioCacheService.getCache(filename);
        if (cacheToMergeAndDelete != null) {
            // The adopted map is rewired so its status and delete events reach this service's
            // listeners.
            cacheToMergeAndDelete.deleteListener = this.deleteListener;
            cacheToMergeAndDelete.statusListener = this.defaultStatusListener;
            // When the registered map is a distinct object, mergeInto is called on it with the
            // current map before it replaces the current map.
            if (cacheToMergeAndDelete != this.currentCache && this.currentCache != null)
                cacheToMergeAndDelete.mergeInto(this.currentCache);
            this.currentCache = cacheToMergeAndDelete;
            // Registered under the current file name, so a later getCache(currentFilename) returns
            // the adopted map.
            AudioCacheService.registerCache(this.currentFilename, this.currentCache);
            // getFileStreamPath resolves the bare name inside the app's private files directory.
            File cacheToMergeAndDeleteFile = this.getFileStreamPath(filename);
            String cacheToMergeAndDeletePath = cacheToMergeAndDeleteFile.getAbsolutePath();
            if (cacheToMergeAndDeleteFile.exists()) {
                // Deletion runs as a background task. Its result is ignored, and the method
                // returns before the deletion finishes.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                    }
                }).execute(cacheToMergeAndDeletePath);
            }
            // Marking the name not found and unregistering it makes wasNotFound return true and
            // getCache return null for it afterwards.
            AudioCacheService.markNotFound(this, filename);
            AudioCacheService.registerCache(filename, null);
            result = true;
        }
        return result;
    }

    /**
     * Called by cache maps when they delete an item file. Success sends DELETED with the item key
     * and path. Failure sends ERROR with a formatted message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String cacheItemFilename, String cacheItemPath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(cacheItemFilename, cacheItemPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(
                        cacheItemFilename,
                        getString(R.string.unable_to_delete_file, cacheItemPath)
                );
            }
        }
    };

    /**
     * The current cache is saved under currentFilename, so nothing is saved while that name is
     * still empty.
     */
    private void saveIfChanged() {
        if (this.hasChangedSinceSave()) {
            startSaver(this.currentFilename, this.currentCache);
        }
    }

    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Saves the current map under any given name. startSaver still drops a null or empty name, or
     * one already being saved.
     */
    final void saveCache(final String filename) {
        this.startSaver(filename, this.currentCache);
    }

    // delegates to the current cache
    public final void setPriority(String key, int priority) {
        // These delegates all become no-ops once onDestroy has set currentCache to null.
        if (this.currentCache == null) return;
        this.currentCache.setPriority(key, priority);
    }

    public final void setPriorityAndStatus(String key, int priority, CacheItem.Status status) {
        if (this.currentCache == null) return;
        this.currentCache.setPriorityAndStatus(key, priority, status);
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (this.currentCache == null) return;
        this.currentCache.setStatus(key, status);
    }

    public final void setCacheFlag(String key, boolean flag) {
        if (this.currentCache == null) return;
        this.currentCache.setFlag(key, flag);
    }

    /**
     * If nothing is registered under the name, a fresh empty map becomes current, is registered,
     * and a loader is started. When the loader later reports LOADED for this name, the loader
     * receiver calls this method again. getCache then returns whatever map is registered under the
     * name, and the old current map is merged into it when requested.
     */
    final void switchCache(String filename, boolean mergeCurrentIntoNew /* set to false for a raw switch */) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            this.currentCache = new AudioCacheMap(getMaxCacheSize(), this.deleteListener);
            this.currentCache.statusListener = this.defaultStatusListener;
            // Registering before starting the loader means a second switch to the same name finds
            // this map instead of building another.
            AudioCacheService.registerCache(filename, this.currentCache);
            this.startLoader(filename);
        } else {
            cache.deleteListener = this.deleteListener;
            cache.statusListener = this.defaultStatusListener;
            if (mergeCurrentIntoNew && cache != this.currentCache && this.currentCache != null)
                cache.mergeInto(this.currentCache);
            this.currentCache = cache;
        }
        // Set in both branches. On the load path it is assigned before any LOADED broadcast can be
        // handled on the main thread, so the receiver's name check can succeed.
        this.currentFilename = filename;
    }

    public final String getCacheDirectory() {
        // An empty string stands for "no directory" when no cache is current.
        return (this.currentCache == null) ? "" : this.currentCache.getDirectory();
    }

    public final boolean download(String url) {
        // A plain request: a cached file is reused, and nothing autoplays afterwards.
        return this.downloadItem(url, false, false, null);
    }

    final boolean isPendingDownload(final String url) {
        // Null-safe on both the set and the URL, so a null URL is never reported as pending.
        return this.pendingDownloads != null && url != null && this.pendingDownloads.contains(url);
    }

    private void removePendingDownload(final String url) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(url);
            // Resetting to null keeps the "null means none pending" rule that addPendingDownload
            // and isPendingDownload rely on.
            if (this.pendingDownloads.isEmpty()) this.pendingDownloads = null;
        }
    }

    public final boolean downloadItem(final String url, boolean forceOverwrite, boolean autoplay, final PendingIntent autoplayIntent) {
        // An already-pending URL counts as accepted without a second download. This check runs
        // before the null check, but isPendingDownload returns false for null.
        if (this.isPendingDownload(url)) return true;
        if (this.currentCache == null) return false;
        if (url == null || url.length() <= 0) return false;
        // An item marked cached whose file still exists is set to READY and announced with
        // ALREADY_IN_CACHE, with no notification. If the file is missing, the method falls through
        // and downloads it again.
        if (!forceOverwrite && this.currentCache.isCached(url)) {
            String cachePath = this.currentCache.getCachePath(url);
            if (new File(cachePath).exists()) {
                this.currentCache.setStatus(url, CacheItem.Status.READY);
                this.broadcastAlreadyInCache(url, cachePath);
                return true;
            }
        }
        // The network check comes before the notification so that a refused download never raises
        // activeDownloads.
        if (!NetworkChecker.isAvailable())
            return false;
        // This raises activeDownloads by one. A matching onDownloadFinished must arrive later,
        // from a DOWNLOADED, CANCELLED or ERROR event or from the updater, for foreground mode to
        // end.
        showForegroundNotification(this.getNotificationBuilder().setContentText("").build());
        this.currentCache.setStatus(url, CacheItem.Status.QUEUED);
        File downloadFolder = new File(this.currentCache.getDirectory());
        // mkdirs returns false when the folder already exists; its result is not checked.
        downloadFolder.mkdirs();
        // The allocated path is stored on the item first, so the TO_PATH extra read back through
        // getCachePath is that new path.
        String downloadFilename = this.currentCache.allocatePath(url);
        this.currentCache.setPath(url, downloadFilename);
        // The OVERWRITE extra sent below is always false. forceOverwrite only decides whether the
        // cache check above is skipped.
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.lordezo.abdelbasset.extra.FROM_URI", url);
        intent.putExtra("com.lordezo.abdelbasset.extra.TO_PATH", this.currentCache.getCachePath(url));
        intent.putExtra("com.lordezo.abdelbasset.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.lordezo.abdelbasset.extra.AUTOPLAY", autoplay);
        // Sending the cache file name lets the downloader receiver tell whether an event still
        // belongs to the current cache after a switch.
        intent.putExtra("com.lordezo.abdelbasset.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.lordezo.abdelbasset.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.lordezo.abdelbasset.extra.AUTOPLAY_INTENT", autoplayIntent);

        // responses of these types are not accepted as downloads
        intent.putExtra("com.lordezo.abdelbasset.extra.OVERWRITE", false);
        // Only text/html is listed as an unacceptable response type.
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.lordezo.abdelbasset.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        // Started with plain startService; this service's own foreground notification is already
        // showing.
        startService(intent);
        // Added after the start request; a DOWNLOADING broadcast adds it again, and ArraySet
        // ignores the duplicate.
        this.addPendingDownload(url);
        return true;
    }

    /**
     * Returns false when there is no cache, an empty URL, or an uncached item. Otherwise it
     * returns true, even though the file deletion may still be running, and an empty stored path
     * returns true with no change at all.
     */
    public final boolean deleteItem(final String url) {
        if (this.currentCache == null) return false;
        if (url == null || url.length() <= 0) return false;
        if (!this.currentCache.isCached(url)) return false;
        final String path = this.currentCache.getCachePath(url);
        if (path == null || path.length() <= 0) return true;
        final File file = new File(path);
        if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    // Only after a successful delete is the cached flag cleared and the status set
                    // back to READY, so a failed delete leaves the item marked as cached.
                    if (success) {
                        AudioCacheService.this.currentCache.setFlag(url, false);
                        AudioCacheService.this.currentCache.setStatus(url, CacheItem.Status.READY);
                        AudioCacheService.this.broadcastDeleted(url, path);
                    } else {
                        AudioCacheService.this.broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
        } else {
            // The file is already gone, so the item is reset at once, with no DELETED broadcast.
            this.currentCache.setFlag(url, false);
            this.currentCache.setStatus(url, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * For example, "/data/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives "b.mp3", "c.mp3" is returned as
     * is, and null gives "". A forward slash wins over a backslash, so "a\b/c" gives "c".
     */
    static String getFileName(final String longPath) {
        if (longPath == null) return "";
        int pos = longPath.lastIndexOf('/');
        if (pos < 0) pos = longPath.lastIndexOf('\\');
        if (pos >= 0) return longPath.substring(pos + 1);
        return longPath;
    }

    @Override
    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() rather than null when there is no cache.
        return (this.currentCache == null) ? CacheItem.empty() : this.currentCache.getItem(key);
    }

    public final boolean isLoaded(String key) {
        return (this.currentCache == null) ? false : this.currentCache.isLoaded(key);
    }

    public final boolean isCached(String key) {
        return (this.currentCache == null) ? false : this.currentCache.isCached(key);
    }

    public final String getCachePath(String key) {
        return (this.currentCache == null) ? "" : this.currentCache.getCachePath(key);
    }

    public final String getCacheFileName(String key) {
        return (this.currentCache == null) ? "" : this.currentCache.getCacheFileName(key);
    }

    /**
     * Each of the three actions acts only when its file name matches savingFilename. It then
     * resets savingFilename so the name can be saved again and starts any queued load. Only SAVED
     * records a save time, so a cancelled or failed save leaves hasChangedSinceSave true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lordezo.abdelbasset.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lordezo.abdelbasset.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    markSaved();
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            } else if ("com.lordezo.abdelbasset.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String sentFilename = intent.getStringExtra("com.lordezo.abdelbasset.extra.FILENAME");
                if (sentFilename != null && sentFilename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(sentFilename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            } else if ("com.lordezo.abdelbasset.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String sentFilename = intent.getStringExtra("com.lordezo.abdelbasset.extra.FILENAME");
                if (sentFilename != null && sentFilename.equals(AudioCacheService.this.savingFilename)) {
                    // The generic error carries an empty FILE extra, so listeners cannot tell
                    // which save failed.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Strictly later: a change and a save in the same millisecond count as saved. For example, a
     * change at 1000 after a save at 900 gives true; a save finishing at 1200 then gives false.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Every action needs a non-empty FROM_URI and either the event's cache name matching the
     * current one or the URL loaded in the current map. A URL known to the current map is
     * therefore updated even when the event names another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String sentCacheFilename = intent.getStringExtra("com.lordezo.abdelbasset.extra.AUDIO_CACHE_FILENAME");
            // For example, a download requested while "a" was current, followed by a switch to
            // "b", arrives here with this set to false.
            boolean eventIsForCurrentCache =
                    (sentCacheFilename != null && sentCacheFilename.equals(AudioCacheService.this.currentFilename));

            if ("com.lordezo.abdelbasset.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lordezo.abdelbasset.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (eventIsForCurrentCache || AudioCacheService.this.currentCache.isLoaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.lordezo.abdelbasset.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Adding here also counts downloads this instance did not start itself, so
                    // their later completion lowers the counter.
                    AudioCacheService.this.addPendingDownload(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.lordezo.abdelbasset.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lordezo.abdelbasset.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (eventIsForCurrentCache || AudioCacheService.this.currentCache.isLoaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.lordezo.abdelbasset.extra.TO_PATH");
                    // The cached flag is set before the DOWNLOADED status, so status listeners
                    // already see the item as cached.
                    AudioCacheService.this.currentCache.setFlag(fromUri, true);
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.lordezo.abdelbasset.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The autoplay PendingIntent fires before the DOWNLOADED broadcast. If it
                        // was cancelled, the exception is swallowed.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lordezo.abdelbasset.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                                // ignore a canceled autoplay intent
                            }
                        }
                    }
                    // Decided before removing the URL, because the removal would make
                    // isPendingDownload return false.
                    boolean decrementDownloadCount = eventIsForCurrentCache || AudioCacheService.this.isPendingDownload(fromUri);
                    AudioCacheService.this.removePendingDownload(fromUri);
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    if (decrementDownloadCount) AudioCacheService.this.onDownloadFinished();
                }
                // A download for another cache file, or one sent without a cache name, is handed
                // to the updater so that file records it. startUpdater ignores a null or empty
                // name, key or path. This runs even when the block above also handled the URL.
                if (!eventIsForCurrentCache) {
                    String toPath = intent.getStringExtra("com.lordezo.abdelbasset.extra.TO_PATH");
                    AudioCacheService.this.startUpdater(sentCacheFilename, fromUri, toPath, intent);
                }
            }

            if ("com.lordezo.abdelbasset.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lordezo.abdelbasset.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (eventIsForCurrentCache || AudioCacheService.this.currentCache.isLoaded(fromUri))) {
                    long bytesDone = intent.getLongExtra("com.lordezo.abdelbasset.extra.PROGRESS_BYTES", 0L);
                    // Both default to 0 when missing. They are cast to int, the type setProgress
                    // takes.
                    long bytesTotal = intent.getLongExtra("com.lordezo.abdelbasset.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.lordezo.abdelbasset.extra.TO_PATH");
                    // Only the last path segment is shown, for example "a.mp3" from "/data/a.mp3".
                    String filename = (toPath == null) ? "" : AudioCacheService.getFileName(toPath);
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) bytesTotal, (int) bytesDone, false)
                            .build();
                    // Reusing the foreground id updates the existing notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.lordezo.abdelbasset.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lordezo.abdelbasset.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (eventIsForCurrentCache || AudioCacheService.this.currentCache.isLoaded(fromUri))) {
                    // The count is lowered only for current-cache or pending downloads, which
                    // mirrors the DOWNLOADED branch.
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (eventIsForCurrentCache || AudioCacheService.this.isPendingDownload(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }

            if ("com.lordezo.abdelbasset.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lordezo.abdelbasset.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (eventIsForCurrentCache || AudioCacheService.this.currentCache.isLoaded(fromUri))) {
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    // An error with a non-empty message is sent as broadcastErrorMessage with the
                    // URL. Otherwise the generic ERROR with an empty FILE extra is sent.
                    String errorMessage = intent.getStringExtra("com.lordezo.abdelbasset.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (eventIsForCurrentCache || AudioCacheService.this.isPendingDownload(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes from the updater for another cache file. There is no check against the
     * current cache; the pending set alone decides whether the download counter drops.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lordezo.abdelbasset.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lordezo.abdelbasset.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lordezo.abdelbasset.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.lordezo.abdelbasset.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lordezo.abdelbasset.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                                // ignore a canceled autoplay intent
                            }
                        }
                    }

                    // SAVED sends DOWNLOADED either way. Only a pending key also lowers the
                    // counter, so one URL is never counted down twice.
                    boolean decrementDownloadCount =  AudioCacheService.this.isPendingDownload(key);
                    if (decrementDownloadCount) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.onDownloadFinished();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.lordezo.abdelbasset.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lordezo.abdelbasset.extra.KEY");
                // CANCELLED and ERROR act only for pending keys and send no broadcast of their
                // own.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.onDownloadFinished();
                }
            }
            else if ("com.lordezo.abdelbasset.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lordezo.abdelbasset.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.onDownloadFinished();
                }
            }
        }
    }

    /**
     * Loads marked MERGE_AND_DELETE are not matched against loadingFilename and never clear it.
     * Plain loads are accepted only for the name that is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lordezo.abdelbasset.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lordezo.abdelbasset.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // After a merge the current map holds the merged items, so markChanged makes
                    // the next save write them to the current file.
                    if (intent.getBooleanExtra("com.lordezo.abdelbasset.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeAndDelete(filename)) {
                            AudioCacheService.this.markChanged();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A LOADED for a name that is no longer current is ignored, and on that
                        // path loadingFilename is not cleared.
                        if (filename.equals(AudioCacheService.this.currentFilename)) {
                            // With no registered map under this name, switchCache would build an
                            // empty one and start loading again. The loaded map is therefore
                            // expected to be registered under the name by now.
                            AudioCacheService.this.switchCache(filename, true);
                            if (filename.equals(AudioCacheService.this.queuedLoadFilename))
                                AudioCacheService.this.queuedLoadFilename = "";
                            AudioCacheService.this.markChanged();
                            AudioCacheService.this.broadcastLoaded(filename);
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
            } else if ("com.lordezo.abdelbasset.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String sentFilename = intent.getStringExtra("com.lordezo.abdelbasset.extra.FILENAME");
                if (sentFilename != null && sentFilename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(sentFilename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.lordezo.abdelbasset.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String sentFilename = intent.getStringExtra("com.lordezo.abdelbasset.extra.FILENAME");
                // For a merge-and-delete load the missing file is remembered in preferences, so
                // wasNotFound returns true for it. markNotFound ignores a null name.
                if (intent.getBooleanExtra("com.lordezo.abdelbasset.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, sentFilename);
                }
                else if (sentFilename != null && sentFilename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.lordezo.abdelbasset.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String sentFilename = intent.getStringExtra("com.lordezo.abdelbasset.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped without any broadcast.
                if (intent.getBooleanExtra("com.lordezo.abdelbasset.extra.MERGE_AND_DELETE", false)) {
                    // do nothing
                }
                else if (sentFilename != null && sentFilename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is returned on each bind.
        return new ServiceBinder<>(this) ;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The "audio_cache" id here must match the
        // one getNotificationBuilder uses. Low importance gives no sound, and the channel shows no
        // badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaced when null or when it is the shared emptyCache instance, so this service never
        // writes into that shared instance.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.emptyCache)
            this.currentCache = new AudioCacheMap(getMaxCacheSize(), this.deleteListener);

        // Attaching the listener here is what makes status changes mark the cache changed and
        // reach broadcasts.
        this.currentCache.statusListener = this.defaultStatusListener;

        // Each receiver is registered at most once, guarded by its field. Each is unregistered and
        // reset to null in onDestroy.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.lordezo.abdelbasset.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lordezo.abdelbasset.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lordezo.abdelbasset.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lordezo.abdelbasset.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lordezo.abdelbasset.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
        }

        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.lordezo.abdelbasset.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lordezo.abdelbasset.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lordezo.abdelbasset.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
            // Starts empty rather than null, so the name comparisons in the saver receiver and
            // startSaver behave the same from the first event.
            this.savingFilename = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.lordezo.abdelbasset.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lordezo.abdelbasset.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lordezo.abdelbasset.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lordezo.abdelbasset.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
            this.loadingFilename = "";
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.lordezo.abdelbasset.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lordezo.abdelbasset.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lordezo.abdelbasset.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper event can change state during the final
        // save.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run before currentCache is nulled, because the save reads the current map and file
        // name.
        this.saveIfChanged();
        if (this.currentCache != null) {
            // Detaching the listeners stops a map still held in the registry from calling back
            // into this destroyed service.
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches the start command by its action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START does nothing beyond making sure the service is created. SET_ITEM is accepted but
        // ignored.
        String action = intent.getAction();
        if (action.equals("com.lordezo.abdelbasset.AudioCache.action.START")) {
        }
        else if (action.equals("com.lordezo.abdelbasset.AudioCache.action.SAVE_CACHE")) {
            String sentFilename = intent.getStringExtra("com.lordezo.abdelbasset.extra.FILENAME");
            // An empty name falls back to the current file name. If that is empty too, startSaver
            // drops the request.
            if (sentFilename == null || sentFilename.length() == 0) {
                if (this.currentFilename != null && this.currentFilename.length() > 0)
                    sentFilename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save happens only when a change is newer than the last
            // completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lordezo.abdelbasset.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasChangedSinceSave()) {
                this.saveCache(sentFilename);
            }
        }
        else if (action.equals("com.lordezo.abdelbasset.AudioCache.action.LOAD_CACHE")) {
            String sentFilename = intent.getStringExtra("com.lordezo.abdelbasset.extra.FILENAME");
            if (sentFilename == null || sentFilename.length() == 0) {
                if (this.currentFilename != null && this.currentFilename.length() > 0)
                    sentFilename = this.currentFilename;
            }
            // The same empty-name fallback as SAVE_CACHE. startLoader drops a null or empty name,
            // or one already loading.
            this.startLoader(sentFilename);
        }
        else if (action.equals("com.lordezo.abdelbasset.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.lordezo.abdelbasset.AudioCache.action.DOWNLOAD")) {
            String sentUri = intent.getStringExtra("com.lordezo.abdelbasset.extra.FROM_URI");
            boolean forceOverwrite = intent.getBooleanExtra("com.lordezo.abdelbasset.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lordezo.abdelbasset.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lordezo.abdelbasset.extra.AUTOPLAY_INTENT");
            // The result is ignored. A refused download, for example with no network, produces no
            // broadcast.
            this.downloadItem(sentUri, forceOverwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.lordezo.abdelbasset.AudioCache.action.DELETE")) {
            String sentUri = intent.getStringExtra("com.lordezo.abdelbasset.extra.FROM_URI");
            this.deleteItem(sentUri);
        }
        // START_NOT_STICKY means the system will not recreate the service after killing it unless
        // a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
        // true = call onRebind on next bind
        // false = call onBind on next bind
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Built once and reused. Values set through setContentText or setProgress stay on the shared
     * builder for the next build, and the channel id must match the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) this.notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        return this.notificationBuilder;
    }

    private void addPendingDownload(final String url) {
        // ArraySet keeps one entry per URL, so repeated adds for the same URL are harmless.
        if (this.pendingDownloads == null) this.pendingDownloads = new ArraySet<>();
        this.pendingDownloads.add(url);
    }

    /**
     * For example, a count of 2 becomes 1 and nothing else happens. A count of 1 becomes 0, which
     * triggers a save if changed and removes the notification. A negative result is clamped back
     * to 0.
     */
    private void onDownloadFinished() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.saveIfChanged();
            stopForeground(true);
        }
    }

    final void startLoader(final String filename) {
        if (filename == null) return;
        if (filename.length() <= 0) return;
        // A second request for the name already loading is dropped until the loader receiver
        // resets loadingFilename.
        if (filename.equals(this.loadingFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lordezo.abdelbasset.extra.FILENAME", filename);
        this.loadingFilename = filename;
        startService(intent);
        // Clearing the queue entry stops the saver receiver from starting the same load again.
        if (filename.equals(queuedLoadFilename))
            queuedLoadFilename = "";
    }

    /**
     * Every broadcast method builds a fresh intent with CATEGORY_DEFAULT and sends it through the
     * local broadcast manager, so only this app's receivers get it.
     */
    final void broadcastLoaded(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lordezo.abdelbasset.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lordezo.abdelbasset.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lordezo.abdelbasset.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lordezo.abdelbasset.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage but sets an empty FILE and no
     * ERROR_MESSAGE. Listeners can tell the two apart by whether ERROR_MESSAGE is present.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lordezo.abdelbasset.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lordezo.abdelbasset.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lordezo.abdelbasset.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lordezo.abdelbasset.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(final String filename, final String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lordezo.abdelbasset.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lordezo.abdelbasset.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.lordezo.abdelbasset.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE and DELETED all carry the item URL as FROM_URI and
     * its local file path as TO_PATH.
     */
    final void broadcastDownloading(final String fromUri, final String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lordezo.abdelbasset.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lordezo.abdelbasset.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.lordezo.abdelbasset.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lordezo.abdelbasset.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lordezo.abdelbasset.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.lordezo.abdelbasset.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lordezo.abdelbasset.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lordezo.abdelbasset.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.lordezo.abdelbasset.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lordezo.abdelbasset.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lordezo.abdelbasset.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.lordezo.abdelbasset.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }
}
