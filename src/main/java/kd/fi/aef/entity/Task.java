package kd.fi.aef.entity;

import java.util.UUID;

/**
 * 后台任务：带任务id的可执行体，交给线程池执行
 */
public class Task implements Runnable {

    private final String id;
    private final Runnable runnable;

    public Task(String id, Runnable runnable) {
        this.id = id;
        this.runnable = runnable;
    }

    /**
     * 生成新的任务id，每次调用都不相同
     */
    public static String createTaskId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public String getId() {
        return id;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
