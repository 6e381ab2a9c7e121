/*
 * Holds string values in an in-memory concurrent map, so that a page thread and a task thread can
 * share progress through the same instance. The package-private constructor keeps creation inside
 * this package, where CacheHelper does it.
 */
package kd.fi.aef.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 分布式缓存：字符串键值，页面线程与任务线程可同时读写
 */
public class DistributeCache {

    private final Map<String, String> values = new ConcurrentHashMap<>(16);

    DistributeCache() {
    }

    /**
     * 写入缓存，值为 null 时等同于删除
     */
    public void put(String key, String value) {
        // ConcurrentHashMap rejects null values, which is why a null value takes the remove
        // branch.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * 读取缓存，不存在时返回 null
     */
    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
