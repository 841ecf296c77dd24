// Stand-in for the Cosmic scheduler's JobInfo: a job, its task class and parameters.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

/**
 * Only the task class name and parameters can be read back; the other settings are kept without
 * effect, whereas the Cosmic scheduler reads them to run the job.
 */
public class JobInfo {

    private String id;
    private String name;
    private String appId;
    private String taskClassname;
    private Map<String, Object> params;
    private JobType jobType;
    private Lang runByLang;
    private long runByUserId;
    private boolean canStop;
    private boolean failNotify;
    private boolean successNotify;
    private boolean overTime;
    private int timeout;
    private int executeTime;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public void setFailNotify(boolean failNotify) {
        this.failNotify = failNotify;
    }

    public void setSuccessNotify(boolean successNotify) {
        this.successNotify = successNotify;
    }

    public void setOverTime(boolean overTime) {
        this.overTime = overTime;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setExecuteTime(int executeTime) {
        this.executeTime = executeTime;
    }
}
