// Stand-in for the EPM suite's OLAP trace log: the operation the OLAP writes of the current thread are traced under.
package kd.epm.epbs.business.log.trace;

public class OlapTraceServiceHelper {

    private static final ThreadLocal<String> OP_INFO = new ThreadLocal<>();

    public static void setTraceOpInfo(String opInfo) {
        OP_INFO.set(opInfo);
    }
}
