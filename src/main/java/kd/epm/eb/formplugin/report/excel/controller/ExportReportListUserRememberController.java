/*
 * Stores and reads two boolean export options per user, split cells and include page dimensions.
 * They are kept as string values in eb_userremember, keyed by the current user, form id and option
 * key. Reads and saves both go through find, so a save updates the existing row for that key or
 * creates one, and a read with no row answers false.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;

/**
 * 报表导出选项的用户记忆（eb_userremember：user、formid、key、value），没有记忆时为 false
 */
public class ExportReportListUserRememberController {

    /**
     * Single shared instance with no per-user fields; the user is read from the request context on
     * every call.
     */
    private static final ExportReportListUserRememberController INSTANCE = new ExportReportListUserRememberController();

    private static final String ENTITY = "eb_userremember";

    public static ExportReportListUserRememberController getInstance() {
        return INSTANCE;
    }

    public UserRememberEntity getIsDivideCell(String formId) {
        return get(formId, "isdividecell");
    }

    public UserRememberEntity getIsIncludePageDim(String formId) {
        return get(formId, "isincludepagedim");
    }

    public void saveIsDivideCell(boolean value, String formId) {
        save(formId, "isdividecell", value);
    }

    public void saveIsIncludePageDim(boolean value, String formId) {
        save(formId, "isincludepagedim", value);
    }

    private DynamicObject find(String formId, String key) {
        // Filtering on the current user keeps one user's choices from affecting another's.
        return BusinessDataServiceHelper.loadSingle(ENTITY, "value", new QFilter("user", "=", RequestContext.get().getCurrUserId())
                .and("formid", "=", formId).and("key", "=", key).toArray());
    }

    private UserRememberEntity get(String formId, String key) {
        DynamicObject row = find(formId, key);
        // A missing row reads as the string "false"; a found row passes its stored text through
        // unchanged.
        return new UserRememberEntity(row == null ? "false" : row.getString("value"));
    }

    private void save(String formId, String key, boolean value) {
        DynamicObject row = find(formId, key);
        // User, form id and key are set only on a new row; an existing row has only its value
        // replaced.
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("user", RequestContext.get().getCurrUserId());
            row.set("formid", formId);
            row.set("key", key);
        }
        // Stored as the text "true" or "false".
        row.set("value", String.valueOf(value));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
