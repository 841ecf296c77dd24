/*
 * Base class for budget form plugins: it gives subclasses one shared logger and the entity id of
 * the view the plugin is attached to.
 */
package kd.epm.eb.budget.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 预算的表单插件基类
 */
public abstract class AbstractBaseFormPlugin extends AbstractFormPlugin {

    protected static final Log log = LogFactory.getLog(AbstractBaseFormPlugin.class);

    /** 表单的实体编码 */
    public String getBizEntityNumber() {
        // Needs an attached view.
        return getView().getEntityId();
    }
}
