/*
 * Reads the current user's id from the current RequestContext.
 */
package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;

/**
 * 当前用户
 */
public class UserUtils {

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
