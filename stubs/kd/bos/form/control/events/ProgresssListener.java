// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.control.events;

/** Listener of progress-bar ticks. */
public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
