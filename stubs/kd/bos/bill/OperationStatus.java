// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.bill;

/** Status a form is opened in. */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
