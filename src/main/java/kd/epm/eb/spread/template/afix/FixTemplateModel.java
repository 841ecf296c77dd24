/*
 * Fixed template model; it adds nothing to AbstractTemplateModel, which turns each element of the
 * areas array into its own MultiAreaSetting.
 */
package kd.epm.eb.spread.template.afix;

import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.spread.template.AbstractTemplateModel;
import kd.epm.eb.spread.template.BgTemplate;

/**
 * 固定模板：若干数据区域，行上的成员范围为浮动行（行由有数的成员浮出）
 */
public class FixTemplateModel extends AbstractTemplateModel {

    public FixTemplateModel(BgTemplate templateBaseInfo, JSONObject data) {
        super(templateBaseInfo, data);
    }
}
