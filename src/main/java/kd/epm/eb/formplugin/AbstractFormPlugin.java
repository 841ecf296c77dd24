/*
 * Base for EB form plug-ins: it finds the current model id, reaches that model's cache, and writes
 * operation logs tagged with the form's app and entity.
 */
package kd.epm.eb.formplugin;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;

/**
 * The base of the EB form plug-ins.
 */
public class AbstractFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin {

    /**
     * 体系：页面缓存 modelId，没有时为打开参数 modelId；插件可另给
     */
    public Long getModelId() {
        String modelId = getPageCache().get("modelId");
        // The page cache wins over the open parameter; when both are missing, IDUtils.toLong gives
        // 0.
        return IDUtils.toLong(modelId != null ? modelId : getView().getFormShowParameter().getCustomParam("modelId"));
    }

    public IModelCacheHelper getIModelCacheHelper() {
        // Uses the model id resolved above, so a 0 id reaches ModelCacheContext when no model is
        // known.
        return ModelCacheContext.getOrCreate(getModelId());
    }

    /**
     * F7 打开前：实现 BeforeF7SelectListener 的插件按需覆盖
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    public String getBizAppId() {
        String appId = getView().getFormShowParameter().getAppId();
        // Forms opened without an app id log under "eb".
        return appId == null ? "eb" : appId;
    }

    public String getBizEntityNumber() {
        return getView().getEntityId();
    }

    /**
     * 写业务操作日志
     */
    public void writeLog(String wordKey, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs) {
        // Goes through the short OperationLogUtil overload, so each entry is recorded as
        // successful.
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs);
    }
}
