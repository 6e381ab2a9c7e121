// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.threads;

/** A pool of worker threads. */
public interface ThreadPool {

    void execute(Runnable task);
}
