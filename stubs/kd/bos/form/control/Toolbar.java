// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

/** A toolbar; item clicks reach its item-click listeners. */
public class Toolbar extends Control {
    public void addItemClickListener(ItemClickListener listener) {
        addListener(listener);
    }
}
