// Stand-in for the Cosmic scheduler's JobFormInfo: a job and the progress form that shows it.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/**
 * The page ids, canBackground and timeout cannot be read back, so they change nothing here, unlike
 * on the Cosmic progress form.
 */
public class JobFormInfo {

    private JobInfo jobInfo;
    private String caption;
    private String parentPageId;
    private String rootPageId;
    private boolean canBackground;
    private int timeout;
    private CloseCallBack closeCallBack;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
