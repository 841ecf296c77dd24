// Stand-in for the Cosmic platform's RequestContext (the sign-in stand-in): who the current user is.
package kd.bos.context;

import java.util.UUID;

public class RequestContext implements Cloneable {

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }
    };

    private long currUserId;
    private String userName = "";
    /**
     * Tenant and account are fixed here; on the platform they come from the signed-in session.
     */
    private String tenantId = "eb";
    private String accountId = "eb";
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    /** Signs a user in on this thread and the threads it starts. */
    public static RequestContext signIn(long userId, String userName) {
        RequestContext context = new RequestContext();
        context.currUserId = userId;
        context.userName = userName;
        CURRENT.set(context);
        return context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }
}
