package kd.epm.eb.common.utils.base;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.epm.eb.common.pojo.DynamicAlertPojo;

/**
 * 提示框（eb_dynamicalert，自定义参数 dynamicAlertPojo）
 */
public class DynamicAlertUtils {

    public static void openDynamicAlert(IFormView view, DynamicAlertPojo pojo) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_dynamicalert");
        parameter.setCaption(pojo.getPageTitleString());
        parameter.setCustomParam("dynamicAlertPojo", pojo);
        view.showForm(parameter);
    }
}
