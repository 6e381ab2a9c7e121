// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.control.events;

/** Listens to the set-up of a list's filter panel. */
public interface FilterContainerInitListener {

    void filterContainerInit(FilterContainerInitEvent e);
}
