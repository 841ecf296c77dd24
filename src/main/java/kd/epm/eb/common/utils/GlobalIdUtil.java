/*
 * Hands out new long ids from the platform's ID generator.
 */
package kd.epm.eb.common.utils;

import kd.bos.id.ID;

/**
 * 全局 id
 */
public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return ID.genLongId();
    }
}
