/*
 * Keeps one LRU bitmap cache per CacheType, created on first request and kept for the life of the
 * process. Callers get it through getInstance and then read, put, remove or clear entries by
 * string key. The budget is counted in kilobytes, so each entry weighs its bitmap's byte count
 * divided by 1024.
 */
package com.simple.apps.photo.night.vision.cache.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.HashMap;

/**
 * Bitmap caches, one per type, shared by the whole app.
 */
public class CacheFactory {

    public enum CacheType {
        MEMORY
    }

    /**
     * Only touched inside the synchronized getInstance; the context argument plays no part in
     * creating an instance.
     */
    private static final HashMap<CacheType, CacheFactory> instances = new HashMap<>();

    private final LruCache<String, Bitmap> cache;

    private CacheFactory() {
        // A quarter of the heap, counted in KB.
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 4)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Must use the same unit as the max size: a 1000x1000 ARGB_8888 bitmap is
                // 4,000,000 bytes, counted as 3906.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Repeated calls with the same type return the same object, so every caller shares one cache.
     */
    public static synchronized CacheFactory getInstance(Context context, CacheType type) {
        CacheFactory instance = instances.get(type);
        if (instance == null) {
            instance = new CacheFactory();
            instances.put(type, instance);
        }
        return instance;
    }

    public Bitmap getBitmapFromCache(String key) {
        return cache.get(key);
    }

    /**
     * Replaces the key's bitmap; a null bitmap removes the key.
     */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (bitmap == null) {
            cache.remove(key);
        } else {
            cache.put(key, bitmap);
        }
    }

    /**
     * Same effect as addBitmapToCache with a null bitmap.
     */
    public void removeBitmapToCache(String key) {
        cache.remove(key);
    }

    public void clearCache() {
        cache.evictAll();
    }
}
