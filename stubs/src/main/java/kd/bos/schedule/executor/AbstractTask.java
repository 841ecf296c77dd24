// Stand-in for the Cosmic scheduler's task base: the scheduler calls execute with the job's parameters; the task reports its
// progress to the job's progress form.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {

    private String progress;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
        progress = percent + "% " + desc;
    }

    /** the last progress reported */
    public String getProgress() {
        return progress;
    }

    /** The scheduler's message handler of the task; tasks run in-process here have none. */
    public MessageHandler getMessageHandle() {
        return null;
    }
}
