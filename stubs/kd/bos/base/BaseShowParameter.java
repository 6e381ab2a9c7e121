// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

/** Show parameter of a basedata form. */
public class BaseShowParameter extends FormShowParameter {
}
