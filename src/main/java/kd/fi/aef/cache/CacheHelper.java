/*
 * Hands out one lazily created DistributeCache per CacheModule and keeps it for the class's
 * lifetime.
 */
package kd.fi.aef.cache;

import java.util.EnumMap;
import java.util.Map;

/**
 * 缓存工具类，同一模块始终返回同一个缓存实例
 */
public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> CACHES = new EnumMap<>(CacheModule.class);

    private CacheHelper() {
    }

    /**
     * The method is synchronized because EnumMap itself is not thread-safe.
     */
    public static synchronized DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }
}
