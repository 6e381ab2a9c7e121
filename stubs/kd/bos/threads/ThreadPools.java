// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes thread pools that run tasks on real (daemon) threads. */
public class ThreadPools {

    // Tasks given to any pool and not finished yet.
    private static final Object LOCK = new Object();
    private static int pending;

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new FixedPool(name, size);
    }

    /** Waits until every task given to any pool has finished; false on timeout. For the harness and tests. */
    public static boolean awaitAll(long timeoutMillis) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        synchronized (LOCK) {
            while (pending > 0) {
                long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (left <= 0) {
                    return false;
                }
                LOCK.wait(left);
            }
            return true;
        }
    }

    private static void finished() {
        synchronized (LOCK) {
            pending--;
            LOCK.notifyAll();
        }
    }

    private static final class FixedPool implements ThreadPool {

        private final ExecutorService executor;

        FixedPool(String name, int size) {
            AtomicInteger count = new AtomicInteger();
            ThreadFactory factory = r -> {
                Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            };
            executor = Executors.newFixedThreadPool(Math.max(1, size), factory);
        }

        @Override
        public void execute(Runnable task) {
            synchronized (LOCK) {
                pending++;
            }
            try {
                executor.execute(() -> {
                    try {
                        task.run();
                    } catch (RuntimeException | Error e) {
                        System.err.println("[ERROR] task failed on " + Thread.currentThread().getName());
                        e.printStackTrace();
                    } finally {
                        finished();
                    }
                });
            } catch (RuntimeException e) {
                finished();
                throw e;
            }
        }
    }
}
