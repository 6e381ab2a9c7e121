// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.list;

import kd.bos.form.control.Control;

/** The grid of a list; click listeners are kept by Control. */
public class ListGridView extends Control {
}
