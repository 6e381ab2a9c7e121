// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;

/** A progress bar; while started, each tick reaches its listeners. */
public class ProgressBar extends Control {
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        addListener(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }
}
