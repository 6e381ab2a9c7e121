/*
 * Wraps a Runnable for the thread pool and generates random task ids; the id passed to the
 * constructor is not stored.
 */
package kd.fi.aef.entity;

import java.util.UUID;

/**
 * 后台任务：带任务id的可执行体，交给线程池执行
 */
public class Task implements Runnable {

    private final Runnable runnable;

    /**
     * id 为调用方的页面id（进度按它写入缓存），任务本身不再读取
     */
    public Task(String id, Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * 生成新的任务id，每次调用都不相同
     */
    public static String createTaskId() {
        // Gives 32 hex characters from a random UUID.
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public void run() {
        runnable.run();
    }
}
