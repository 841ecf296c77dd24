/*
 * Base for EB list plug-ins. It keeps the model id passed on opening in the page cache, reads
 * properties of basedata fields, and writes operation logs.
 */
package kd.epm.eb.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;

/**
 * The base of the EB list plug-ins.
 */
public class AbstractListPlugin extends kd.bos.list.plugin.AbstractListPlugin implements HyperLinkClickListener {

    /**
     * 打开列表时传入的体系（自定义参数 modelId）记入页面缓存 modelId
     */
    @Override
    public void initialize() {
        // Keeping the id as text in the page cache lets getModelId read it on later requests to
        // the same page.
        Object modelId = getView().getFormShowParameter().getCustomParam("modelId");
        if (modelId != null) {
            getPageCache().put("modelId", String.valueOf(modelId));
        }
    }

    public Long getModelId() {
        // Reads only the page cache, so before initialize runs, or when no modelId parameter was
        // passed, it returns 0.
        return IDUtils.toLong(getPageCache().get("modelId"));
    }

    /**
     * 基础资料字段的属性值，如 getValue("model", "id")
     */
    public Object getValue(String field, String property) {
        Object value = getModel().getValue(field);
        // Returns null when the field is empty or its value isn't a DynamicObject.
        return value instanceof DynamicObject ? ((DynamicObject) value).get(property) : null;
    }

    /**
     * Does nothing here; subclasses override it to react to link clicks.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
    }

    public String getBizAppId() {
        String appId = getView().getFormShowParameter().getAppId();
        // Lists opened without an app id log under "eb".
        return appId == null ? "eb" : appId;
    }

    /**
     * 写业务操作日志
     */
    public void writeLog(String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs) {
        // No word key is passed, and the entry is recorded as successful.
        OperationLogUtil.log(getBizAppId(), getView().getEntityId(), null, opKey, opName, opDescription, opDescArgs);
    }
}
