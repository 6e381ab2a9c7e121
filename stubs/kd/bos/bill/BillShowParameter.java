// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Show parameter of a bill form. */
public class BillShowParameter extends FormShowParameter {
}
