// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.control.events;

/** Listener of toolbar item clicks. */
public interface ItemClickListener {
    void itemClick(ItemClickEvent evt);
}
