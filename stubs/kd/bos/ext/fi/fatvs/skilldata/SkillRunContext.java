// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;

/** What a skill run is asked for: the skill, the time window and the result to fill. */
public class SkillRunContext {

    private SkillRunResult skillResult = new SkillRunResult();
    private String skillNum;
    private Date startTime;
    private Date endTime;

    public SkillRunResult getSkillResult() {
        return skillResult;
    }

    public void setSkillResult(SkillRunResult skillResult) {
        this.skillResult = skillResult;
    }

    public String getSkillNum() {
        return skillNum;
    }

    public void setSkillNum(String skillNum) {
        this.skillNum = skillNum;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
