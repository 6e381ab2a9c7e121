// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A control holding other controls. */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public Container() {
    }

    public Container(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }
}
