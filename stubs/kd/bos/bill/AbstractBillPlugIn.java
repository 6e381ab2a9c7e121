// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Root of the bill form plug-ins. */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
