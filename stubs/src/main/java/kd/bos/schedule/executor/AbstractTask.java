// Stand-in for the Cosmic scheduler's task base: the scheduler calls execute with the job's parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /** The scheduler's message handler of the task; tasks run in-process here have none. */
    public MessageHandler getMessageHandle() {
        return null;
    }
}
