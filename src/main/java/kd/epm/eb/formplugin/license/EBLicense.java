/*
 * Mixin for form plugins that records which app a page belongs to and checks licences before a
 * form opens. When the licence check for the app and form fails, the open is cancelled and the
 * check's message is shown.
 */
package kd.epm.eb.formplugin.license;

import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * EB 许可：表单所属应用（预算管理 eb，或打开参数指定的应用）没有许可时不能打开。
 */
public interface EBLicense {

    String BIZ_APP_MARK = "ebBizAppId";

    IFormView getView();

    String getBizAppId();

    /** 记下页面所属的应用 */
    default void setBgMarkOnSetView(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        // Pages opened without an app id are marked as eb.
        view.getPageCache().put(BIZ_APP_MARK, appId == null ? "eb" : appId);
    }

    default String getBizAppId4BGRP() {
        return getView().getPageCache().get(BIZ_APP_MARK);
    }

    default void ebPreOpen(PreOpenFormEventArgs e) {
        // The app checked comes from the implementer's getBizAppId, not from the cached mark that
        // getBizAppId4BGRP returns.
        LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj(getBizAppId(), e.getFormShowParameter().getFormId());
        if (!result.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(result.getMsg());
        }
    }
}
