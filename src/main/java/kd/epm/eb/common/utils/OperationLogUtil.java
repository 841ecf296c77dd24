/*
 * Writes one row to the platform operation log entity on each call. The shorter overload records a
 * success; the longer one takes the result flag.
 */
package kd.epm.eb.common.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务操作日志：写入 bos_log_operation。
 */
public class OperationLogUtil {

    public static final String LOG_ENTITY = "bos_log_operation";

    public static void log(String appId, String entityNumber, String wordKey, String opKey, MultiLangEnumBridge opName,
                           MultiLangEnumBridge opDesc, String[] descArgs) {
        // Forwards with status true, which records a successful operation.
        log(appId, entityNumber, wordKey, opKey, opName, opDesc, descArgs, true);
    }

    public static void log(String appId, String entityNumber, String wordKey, String opKey, MultiLangEnumBridge opName,
                           MultiLangEnumBridge opDesc, String[] descArgs, boolean status) {
        // The localized description is used as a String.format pattern when descArgs is given, so
        // "Deleted %s" with {"A01"} gives "Deleted A01".
        String desc = opDesc == null ? "" : opDesc.loadKDString();
        if (descArgs != null) {
            desc = String.format(desc, (Object[]) descArgs);
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("bizappid", appId);
        log.set("bizobjid", entityNumber);
        log.set("wordkey", wordKey);
        log.set("opkey", opKey);
        // opName must not be null, unlike opDesc.
        log.set("opname", opName.loadKDString());
        log.set("opdescription", desc);
        // The result is stored as the text "1" for success and "0" for failure.
        log.set("opresult", status ? "1" : "0");
        // The user and the time come from the current request and the moment of saving, not from
        // the caller.
        log.set("userid", RequestContext.get().getCurrUserId());
        log.set("opdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
