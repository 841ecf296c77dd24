/*
 * Names budget control record tables.
 */
package kd.epm.eb.control.utils;

/**
 * 预算控制
 */
public class BgControlUtils {

    /** 业务模型的控制记录表（fmodelid、forgunitid、faccountid、fuserdefinedid1..20），未建时不存在 */
    public static String getBgControlRecordTable(Long modelId, Long busModelId) {
        // Builds the name by appending the business model id, so 123 gives
        // t_eb_bgcontrolrecord_123; it doesn't check that the table exists.
        return "t_eb_bgcontrolrecord_" + busModelId;
    }
}
