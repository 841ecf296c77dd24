/*
 * Implementers supply the view, model id, whether the model is checked and the business app id,
 * and the default methods turn these into function permission checks. checkViewPermPreOpen cancels
 * opening a form without the view item, and checkPermission looks up the item configured for a
 * control key and throws when the user lacks it. Both go through checkItemPermission, which
 * delegates to the platform permission service.
 */
package kd.epm.eb.common.permission;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * EB 功能权限：用户在体系中对表单的权限项。表单上的按钮、工具栏项、操作所需的权限项在 eb_formpermitem（formid, key, permitem）。
 */
public interface EBPermission {

    /** 查看 */
    String PERM_ITEM_VIEW = "47150e89000000ac";

    IFormView getView();

    Long getModelId();

    boolean isCheckModel();

    String getBizAppId();

    default Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** 打开时校验查看权限；打开参数 isHasRight 为 true 时不校验 */
    default void checkViewPermPreOpen(PreOpenFormEventArgs e) {
        FormShowParameter parameter = e.getFormShowParameter();
        // An already cancelled open is left untouched, and a caller skips the check by passing
        // isHasRight as Boolean true; the string "true" does not match.
        if (e.isCancel() || Boolean.TRUE.equals(parameter.getCustomParam("isHasRight"))) {
            return;
        }
        // When the model is not checked, 0 is passed as the model id.
        if (checkItemPermission(getUserId(), isCheckModel() ? getModelId() : 0L, AppMetadataCache.getAppInfo(getBizAppId()).getId(),
                parameter.getFormId(), PERM_ITEM_VIEW) == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("你没有该表单的查看权限。", "EBPermission_0", "epm-eb-formplugin"));
        }
    }

    /** 按钮、工具栏项、操作 key 配有权限项时，用户须有该权限项 */
    default void checkPermission(IFormView view, String key) {
        DynamicObject permItem = QueryServiceHelper.queryOne("eb_formpermitem", "permitem",
                new QFilter("formid", "=", view.getEntityId()).and("key", "=", key).toArray());
        // A key with no configured item is allowed without any permission call.
        if (permItem != null && checkItemPermission(getUserId(), isCheckModel() ? getModelId() : 0L,
                AppMetadataCache.getAppInfo(getBizAppId()).getId(), view.getEntityId(), permItem.getString("permitem")) == 0) {
            throw new KDBizException(ResManager.loadKDString("你没有此操作权限。", "EBPermission_1", "epm-eb-formplugin"));
        }
    }

    /** 1 有权限，0 没有 */
    default int checkItemPermission(Long userId, Long modelId, String appId, String entityNumber, String permItemId) {
        return PermissionServiceHelper.checkFunctionPermission(userId, modelId, appId, entityNumber, permItemId);
    }
}
