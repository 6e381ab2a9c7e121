// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form;

/** Buttons of a message box. */
public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
