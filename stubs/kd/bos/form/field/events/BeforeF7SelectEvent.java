// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.field.events;

import kd.bos.form.events.CancelEventObject;

import kd.bos.form.FormShowParameter;

/** An F7 list is about to open; may be cancelled. */
public class BeforeF7SelectEvent extends CancelEventObject {
    private static final long serialVersionUID = 1L;
    private final FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
