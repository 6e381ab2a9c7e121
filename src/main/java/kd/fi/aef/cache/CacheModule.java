package kd.fi.aef.cache;

/**
 * 缓存模块，每个模块一份独立的分布式缓存
 */
public enum CacheModule {
    /**
     * 归档任务：归档页面与归档任务线程之间传递进度和结果
     */
    archive
}
