/*
 * Sets one yes/no flag on many report templates at once, from a dialog opened by a parent view.
 * When the form is created, the selected template ids arrive as a JSON BatchModifyPojo, which is
 * stored in the page cache so the OK click can read it back; that makes afterCreateNewData a
 * required step before any click. Picking a field in the combo relabels the value control. OK
 * writes the flag as "1" or "0" in batches of 50 ids, notifies the parent, writes an operation
 * log, returns the pojo as JSON and closes.
 */
package kd.epm.eb.formplugin.batchmodify;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.BatchModifyPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ThreadUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class BatchModifyPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(BatchModifyPlugin.class);

    public static final String eb_batch_modify = "eb_batch_modify";
    public static final String batch_modify_key_combofield = "batch_modify_key_combofield";
    /**
     * Used both as a combo option value and as the name of the template flag it edits.
     */
    public static final String runrulewhenopen = "runrulewhenopen";
    /**
     * 值
     */
    public static final String value = "value";


    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);
            //注册监听事件
            this.addClickListeners("btncancel", "btnok");
        } catch (Exception ex) {
            // Failures are handed to dealException instead of being thrown out of the event.
            CommonServiceHelper.dealException(this, ThreadUtils.getPluginAlgoKeyString(), ex);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // 接收传入的参数
            Object contentString = getView().getFormShowParameter().getCustomParam(BatchModifyPojo.class.getName());
            // The custom parameter is keyed by the pojo's class name and is cast to a String
            // before JSON parsing.
            BatchModifyPojo batchModifyPojo = JsonUtils.readValue((String) contentString, BatchModifyPojo.class);
            // Cached by the pojo's class, which is the key click uses to read it back.
            CacheUtils.put(getPageCache(), batchModifyPojo);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, ThreadUtils.getPluginAlgoKeyString(), ex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("modify_key_combofied".equals(key)) {
            // Only the first entry of the change set is read.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            // A cleared combo leaves the caption as it was.
            if (newValue != null) {
                Map<String, Object> map = new HashMap<>(1);
                if (runrulewhenopen.equals(newValue)) {
                    map.put("caption", new LocaleString(ResManager.loadKDString("打开报表运行规则", "BatchModifyPlugin_9", "epm-eb-formplugin", new Object[0])));
                } else if ("synccalcrule".equals(newValue)) {
                    map.put("caption", new LocaleString(ResManager.loadKDString("报表保存同步计算规则", "BatchModifyPlugin_14", "epm-eb-formplugin", new Object[0])));
                }
                // For a value other than the two known options, the map stays empty.
                this.getView().updateControlMetadata(value, map);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        try {
            Control control = (Control) evt.getSource();
            String keyString = control.getKey();
            switch (keyString) {
                case "btncancel":
                    LambdaUtils.run(() -> getView().close());
                    break;
                case "btnok":
                    LambdaUtils.run(() -> {
                        // Depends on the pojo cached in afterCreateNewData.
                        BatchModifyPojo batchModifyPojo = CacheUtils.get(getPageCache(), BatchModifyPojo.class);
                        Set<Long> templateIdLongSet = batchModifyPojo.getIdLongSet();
                        String fieldNameString = (String) this.getModel().getValue("modify_key_combofied");
                        // A blank selection throws before any SQL runs, so no template is changed.
                        if (StringUtils.isBlank(fieldNameString)) {
                            // 请选择需要批量编辑的字段。
                            throw new KDBizException(ResManager.loadKDString("请选择需要批量编辑的字段。", "BatchModifyPlugin_1", "epm-eb-formplugin", new Object[0]));
                        }
                        // Any other field value returns quietly: nothing is written or returned,
                        // and the dialog stays open.
                        if (!"runrulewhenopen".equals(fieldNameString)&&!"synccalcrule".equals(fieldNameString)) {
                            return;
                        }

                        // Caps the size of each IN list; for example 120 ids become lists of 50,
                        // 50 and 20, which gives three update statements.
                        List<List<Long>> pageList = Lists.partition(new ArrayList<>(templateIdLongSet), 50);
                        // Anything other than Boolean.TRUE, including null, is stored as "0", and
                        // the same value is used for either column.
                        String frunrulewhenopen = Boolean.TRUE.equals(getModel().getValue(value)) ? "1" : "0";
                        for (List<Long> sub : pageList) {
                            SqlBuilder sqlBuilder = new SqlBuilder();
                            if ("runrulewhenopen".equals(fieldNameString)) {
                                sqlBuilder.append("update t_eb_template set frunrulewhenopen = ?", new Object[]{frunrulewhenopen});
                            } else if ("synccalcrule".equals(fieldNameString)) {
                                sqlBuilder.append("update t_eb_template set fsynccalcrule = ?", new Object[]{frunrulewhenopen});
                            }
                            // The chosen SET clause is followed by a fid IN filter over just this
                            // batch.
                            sqlBuilder.append(" where ");
                            sqlBuilder.appendIn("fid", sub.toArray());
                            // Each batch runs as its own statement.
                            this.pageExecute(sqlBuilder);
                        }
                        // Shown on the parent view because this dialog closes right after.
                        getView().getParentView().showSuccessNotification(ResManager.loadKDString("成功", "BatchModifyPlugin_4", "epm-eb-formplugin", new Object[0]));
                        MultiLangEnumBridge opName = new MultiLangEnumBridge("批量编辑","BatchModifyPlugin_13","epm-eb-formplugin");
                        if ("runrulewhenopen".equals(fieldNameString)) {
                            //批量修改打开报表运行规则状态：%1$s,报表:%2$s
                            MultiLangEnumBridge descOp = new MultiLangEnumBridge("批量修改打开报表运行规则状态：%1$s,报表:%2$s","BatchModifyPlugin_10","epm-eb-formplugin");
                            // Logs the flag value and every template id joined by commas, not one
                            // entry per batch.
                            writeLog(null, "batchEdit", opName, descOp, new String[]{frunrulewhenopen, StringUtils.join(templateIdLongSet.toArray(),",")});
                        } else if ("synccalcrule".equals(fieldNameString)) {
                            //批量修改报表保存同步计算规则状态：%1$s,报表:%2$s
                            MultiLangEnumBridge descOp = new MultiLangEnumBridge("批量修改报表保存同步计算规则状态：%1$s,报表:%2$s","BatchModifyPlugin_15","epm-eb-formplugin");
                            writeLog(null, "batchEdit", opName, descOp, new String[]{frunrulewhenopen, StringUtils.join(templateIdLongSet.toArray(),",")});
                        }
                        // Tags the returned pojo with the button key ("btnok") so the parent can
                        // tell how the dialog ended.
                        batchModifyPojo.setKeyString(keyString);
                        this.getView().returnDataToParent(JsonUtils.getJsonString(batchModifyPojo));
                        this.getView().close();
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, ThreadUtils.getPluginAlgoKeyString(), ex);
        }
    }

    private void pageExecute(SqlBuilder sqlBuilder) {
        // Sends the statement through the EPM database route.
        DB.execute(DbUtils.EPM_DBROUTE, sqlBuilder);
    }
}
