// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form;

/** The button a user pressed in a message box. */
public enum MessageBoxResult {
    Yes, No, OK, Cancel
}
