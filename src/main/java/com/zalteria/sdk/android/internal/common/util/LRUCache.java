package com.zalteria.sdk.android.internal.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map in access order that drops the least recently used entry once it holds more than maxSize
 * entries. Not synchronized; wrap it with Collections.synchronizedMap to share it.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int mMaxSize;

    public LRUCache(int maxSize) {
        super(16, 0.75f, true);
        mMaxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > mMaxSize;
    }
}
