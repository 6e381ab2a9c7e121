// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.report.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Plug-in of a report form; the events come from AbstractFormPlugin. */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
}
