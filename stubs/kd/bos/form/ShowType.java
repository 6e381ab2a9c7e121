// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form;

/** How a form is shown. */
public enum ShowType {
    Modal, NonModal, MainNewTabPage, NewWindow, Floating, InContainer
}
