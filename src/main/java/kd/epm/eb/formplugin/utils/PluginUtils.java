package kd.epm.eb.formplugin.utils;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 插件的公共方法
 */
public class PluginUtils {

    /** 体系 F7 只列当前用户管理的体系 */
    public static void setModelFilter(BeforeF7SelectEvent e, IFormView view) {
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
                .setFilter(new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser()));
    }
}
