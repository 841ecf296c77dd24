/*
 * Opens the member range F7 as a modal form, passing model, dimension, view and the range
 * parameter.
 */
package kd.epm.eb.business.utils;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;

/**
 * 成员范围 F7（eb_memberrangef7）：选定的成员及范围关闭时回传给 param 的回调（DynamicObjectCollection：
 * name、number、scope 范围、viewid、id、type 成员或属性、mid 属性值）
 */
public class CustomF7utils {

    public static void openCustomF7Range(Long modelId, String dimNumber, Long viewId, IFormView view, RangeF7Param param) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_memberrangef7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("dimension", dimNumber);
        showParameter.setCustomParam("viewId", viewId);
        // The whole param object goes to the form, and its close callback becomes the form's close
        // callback, so the selection comes back there.
        showParameter.setCustomParam("param", param);
        showParameter.setCloseCallBack(param.getCloseCallBack());
        view.showForm(showParameter);
    }
}
