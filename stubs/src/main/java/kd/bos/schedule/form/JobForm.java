// Stand-in for the Cosmic scheduler's JobForm: the progress form of a job. The job's task runs in-process at once, the
// page that dispatched it shows the task's last progress, then the form's close callback follows.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {

    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(job.getTaskClassname(), e);
        }
        task.execute(RequestContext.get(), job.getParams());
        view.showMessage(info.getCaption() + "：" + task.getProgress());
        CloseCallBack callBack = info.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), null));
        }
    }
}
