/*
 * Backs an Excel import dialog. When OK is clicked it checks that at least one file is attached
 * and that the count is within the allowed limit. It then validates rule-to-template bindings for
 * every business model under the current model, hands the attachment URLs and import options back
 * to the parent form, and closes. The model id is read lazily from the show parameters and cached
 * in a field, so later calls skip the lookup. Import limits and the import type come from fields
 * on this dialog's data model, while the model id and an optional file limit come from the
 * parent's custom parameters.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.olap.service.OlapReportService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description:导入excel  获取上传附件的路径  保存到返回的map里
 * 支持多文件选择上传
 */
public class BgmReportImportDataPlugin extends AbstractFormPlugin {

    private final static Log log = LogFactory.getLog(BgmReportImportDataPlugin.class);

    /**
     * 模型id
     */
    private Long modelId = 0L;

    @Override
    public Long getModelId() {
        // The result is cached after the first successful lookup; the field starts at 0, which
        // means not yet resolved.
        if (modelId != 0L) {
            return modelId;
        }
        Object modelId = this.getView().getFormShowParameter().getCustomParam("modelId");
        if (modelId != null) {
            String modelIdStr = modelId.toString();
            // An empty string or "0" leaves the field at 0, so the check below rejects it the same
            // way as a missing parameter.
            if (StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)) {
                this.modelId = Long.valueOf(modelIdStr);
            }
        }
        if (IDUtils.isEmptyLong(this.modelId)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "BgmReportImportDataPlugin_01", "epm-eb-formplugin", new Object[0]));
        }
        return this.modelId;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is listened to, so click only has to handle "btnok".
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            //上传的文件路径，返回
            String fileUrl = this.getAttachmentFileUrl();
            if (StringUtils.isEmpty(fileUrl)) {
                throw new KDBizException(ResManager.loadKDString("请上传Excel文档。", "BgmReportImportDataPlugin_53", "epm-eb-formplugin", new Object[0]));
            }
            //校验业务规则及模板之间的依赖
            Long modelId = this.getModelId();
            QFilter filter = new QFilter("model", "=", modelId);
            // Any exception from the dependency check for any business model stops the method
            // before data is returned and before the dialog is closed.
            DynamicObjectCollection eb_businessmodel = QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[]{filter});
            if (CollectionUtils.isNotEmpty(eb_businessmodel)) {
                //校验表达式是否有依赖
                for (DynamicObject dynamicObject : eb_businessmodel) {
                    OlapReportService.getInstance().checkBindRuleToTemplate(dynamicObject.getLong("id"), null);
                }
            }
            // The options are put into the map returned by getCustomParams, and that map is passed
            // back, so the parent also receives the parameters it originally sent.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Map<String, Object> map = new HashMap<String, Object>(2);
            //超时时间
            Object timeout = this.getModel().getValue("timeout");
            // A null limit is left out rather than sent as null, so its key is absent from the
            // returned parameters.
            if (timeout != null) {
                customParams.put("timeout", timeout);
            }
            //最大sheet个数
            Object maxsheet = this.getModel().getValue("maxsheet");
            if (maxsheet != null) {
                customParams.put("maxsheet", maxsheet);
            }
            //最大单元格个数
            Object maxcell = this.getModel().getValue("maxcell");
            if (maxcell != null) {
                customParams.put("maxcell", maxcell);
            }
            //导入类型
            ImportDataTypeEnum importDataTypeEnum = this.getImportDataTypeEnum();
            customParams.put("importDataType", importDataTypeEnum.getCode());
            map.put("customParams", customParams);
            map.put("fileUrl", fileUrl);
            this.getView().returnDataToParent(map);
            this.getView().close();

        }
    }

    /**
     * 获取上传的附件
     * 支持 多文件上传
     */
    private String getAttachmentFileUrl() {
        AttachmentPanel panel = this.getView().getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();
        // Defaults to one file when neither the show parameter nor the form field gives a limit.
        int maxFileCount = 1;
        if (CollectionUtils.isNotEmpty(attachmentData)) {
            //formshow传参
            Object maxfile = this.getView().getFormShowParameter().getCustomParam("maxfile");
            //未传参时取表单字段
            if (maxfile == null) {
                maxfile = this.getModel().getValue("maxfile");

            }
            if (maxfile != null) {
                // The limit is capped at 100: maxfile 5 allows 5 files, maxfile 500 allows 100; a
                // non-numeric value throws NumberFormatException.
                maxFileCount = Math.min(Integer.parseInt(maxfile.toString()), 100);
            }
            // Example: with the default limit of 1, attaching 2 files throws here.
            if (attachmentData.size() > maxFileCount) {
                //数据导入仅允许上传%1个文件。
                throw new KDBizException(ResManager.loadResFormat("数据导入仅允许上传%1个文件。", "BgmReportImportDataTask_006", "epm-eb-formplugin", maxFileCount));
            }
            // Each attachment entry must carry a url; the list is serialized to JSON so several
            // files travel as one string.
            List<String> urlList = attachmentData.stream().map(m -> m.get("url").toString()).collect(Collectors.toList());
            return SerializationUtils.toJsonString(urlList);
        }
        return "";
    }

    /**
     * 获取导入类型
     */
    private ImportDataTypeEnum getImportDataTypeEnum() {
        Object importdatatype = this.getModel().getValue("importdatatype");
        // Any value that is not a String, including null, and any unknown code fall back to
        // value_cover_import, so the caller always gets a non-null type.
        if (importdatatype instanceof String) {
            ImportDataTypeEnum enumByCode = ImportDataTypeEnum.getEnumByCode(importdatatype.toString());
            return enumByCode == null ? ImportDataTypeEnum.value_cover_import : enumByCode;
        } else {
            return ImportDataTypeEnum.value_cover_import;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only delegates to the base class; no field on this dialog is handled here.
        super.propertyChanged(e);
    }
}
