/*
 * Opens the dynamic alert form as a modal dialog, with the page title as caption and the alert
 * content passed as JSON.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.DynamicAlertPojo;

/**
 * 动态提示框 eb_dynamicalert：提示内容以 DynamicAlertPojo 的 JSON 传入（自定义参数为其类名）
 */
public class DynamicAlertUtils {

    public static void openDynamicAlert(IFormView view, DynamicAlertPojo pojo) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_dynamicalert");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(pojo.getPageTitleString());
        // The receiving form must read this parameter under the same class-name key and parse it
        // back into DynamicAlertPojo.
        showParameter.setCustomParam(DynamicAlertPojo.class.getName(), JsonUtils.getJsonString(pojo));
        view.showForm(showParameter);
    }
}
