// Stand-in for the Cosmic scheduler's task base: the scheduler calls execute with the job's parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
