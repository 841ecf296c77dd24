/*
 * Both defaults do nothing useful, so implementers override getPage and bindCtrlMapping only where
 * a page needs them.
 */
package kd.epm.eb.common.pageinteraction;

import kd.bos.form.IFormView;

/**
 * 动态页面：运行时加控件的插件。getPage 给出页面上登记的动态页面，没有登记时为 null；
 * 插件自己在 afterCreateNewData 中建控件并绑定
 */
public interface DynamicPage {

    default DynamicPage getPage(IFormView view) {
        return null;
    }

    default void bindCtrlMapping(IFormView view) {
    }
}
