/*
 * A new item starts at READY with an empty path and priority 0, and is not cached.
 */
package com.lordezo.abdelbasset;

/**
 * One entry of the audio cache: where its file is, its status, its priority and whether it is
 * cached.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public Status status = Status.READY;
    public int priority;
    public boolean cached;

    /**
     * Returns a fresh object on each call, so mutating one item never touches another.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
