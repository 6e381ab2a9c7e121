// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

/** A control of a form, found by key; remembers the listeners registered on it. */
public class Control {
    private String key;
    private final List<Object> listeners = new ArrayList<>();

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void addClickListener(ClickListener listener) {
        addListener(listener);
    }

    protected void addListener(Object listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The registered listeners of the given type, in registration order. */
    public <T> List<T> getListeners(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object l : listeners) {
            if (type.isInstance(l)) {
                found.add(type.cast(l));
            }
        }
        return found;
    }
}
