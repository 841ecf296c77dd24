/*
 * Report form plugin that wires budget permission checks, licensing and operation logging into the
 * report page lifecycle. Clicks, toolbar items and form operations are each checked by key before
 * they run, and hyperlink clicks get an item-level check that can fall back to root permission on
 * the model. The model id comes from the page cache, and the app id and entity name tag every log
 * entry. When the form is torn down, two shared caches are cleared after the parent's cleanup.
 */
package kd.epm.eb.formplugin.executeanalyse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.license.EBLicense;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.jetbrains.annotations.NotNull;

public class ReportFormPlugin extends AbstractReportFormPlugin implements EBPermission, EBLicense, EbMembPerm, HyperLinkClickListener, CommonMethod {
    public ReportFormPlugin() {
    }

    public void setView(IFormView formView) {
        super.setView(formView);
        this.setBgMarkOnSetView(formView);
    }

    /**
     * The parent runs first, then the plugin's own pre-open handling, then the view permission
     * check.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        this.ebPreOpen(e);
        this.checkViewPermPreOpen(e);
    }

    /**
     * Only sources that are Controls are checked, using the control's key; any other source passes
     * through unchecked.
     */
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if (evt.getSource() instanceof Control) {
            checkPermission(this.getView(), ((Control)evt.getSource()).getKey());
        }

    }

    /**
     * Toolbar and menu items are checked by their item key, with no type filter.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        checkPermission(this.getView(), evt.getItemKey());
    }

    /**
     * Operations are checked by operation type, and only when the source is a FormOperate.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            checkPermission(this.getView(), ((FormOperate)args.getSource()).getType());
        }

    }

    /**
     * Asks for item permission on this app and entity. A result of 0 lets the click go on only if
     * the user has root permission on the model; otherwise it throws. Any other result lets the
     * click go on.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        Long userId = this.getUserId();
        Long modelId = this.getModelId();
        // The app info is looked up from the biz app id; getModelId yields 0 when no model is
        // cached.
        int checkResult = this.checkItemPermission(userId, modelId, AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), this.getView().getEntityId(), "4715a0df000000ac");
        if (checkResult == 0) {
            boolean hasRootPermByModel = MemberPermHelper.ifUserHasRootPermByModel(userId, modelId);
            if (hasRootPermByModel) {
                return;
            }

            throw new KDBizException(ResManager.loadKDString("你没有此操作权限。", "AbstractFormPlugin_3", "epm-eb-formplugin", new Object[0]));
        }

    }

    public boolean isCheckModel() {
        return true;
    }

    /**
     * Reads the model id cached under "model". An empty or missing value becomes 0, and a
     * non-numeric value makes Long.valueOf throw NumberFormatException.
     */
    public Long getModelId() {
        String modelId = this.getPageCache().get("model");
        if (StringUtils.isEmpty(modelId)) {
            modelId = "0";
        }

        return Long.valueOf(modelId);
    }

    public String getBizAppId() {
        return this.getBizAppId4BGRP();
    }

    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    /**
     * Marks the form to be shown with the custom param isHasRight set to true.
     */
    public void ignoreSpecialPermCheck(FormShowParameter formShowParameter) {
        formShowParameter.setCustomParam("isHasRight", true);
    }

    /**
     * The shorter overloads pass null for the word key and for the description arguments, then
     * delegate to the fuller overloads, which log with this form's app id and entity name.
     */
    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription) {
        this.writeLog(null, opKey, opName, opDescription, null);
    }

    public void writeLog(String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, boolean status) {
        this.writeLog(null, opKey, opName, opDescription, null, status);
    }

    public void writeLog(String wordKey, String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs) {
        OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs);
    }

    public void writeLog(String wordKey, String opKey, @NotNull MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs, boolean status) {
        OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), wordKey, opKey, opName, opDescription, opDescArgs, status);
    }

    /**
     * Removes the model cache context and the member property cache after the parent's cleanup.
     */
    public void destory() {
        super.destory();
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
    }

    /**
     * The cast is unchecked, so a wrong type shows up as ClassCastException where the caller
     * assigns the result.
     */
    public <T> T getFormCustomParam(String settingid) {
        return (T) this.getView().getFormShowParameter().getCustomParam(settingid);
    }
}
