// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.ext.fi.fatvs.skilldata;

/** A skill that pulls data for a run. */
public interface ISkillRunnable {

    SkillRunResult pullData(SkillRunContext runContext);
}
