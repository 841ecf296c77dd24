package kd.epm.eb.formplugin;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;

/**
 * The base of the EB form plug-ins.
 */
public class AbstractFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin {

    public String getBizAppId() {
        String appId = getView().getFormShowParameter().getAppId();
        return appId == null ? "eb" : appId;
    }

    /** 体系：custom param modelId */
    public Long getModelId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("modelId"));
    }

    public String getBizEntityNumber() {
        return getView().getEntityId();
    }

    /**
     * 写业务操作日志
     */
    public void writeLog(String wordKey, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs);
    }
}
