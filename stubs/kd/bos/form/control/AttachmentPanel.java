// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.control;

/** An attachment panel. */
public class AttachmentPanel extends Control {
}
