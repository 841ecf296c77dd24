/*
 * Dynamic template model that inherits all parsing and getters from AbstractTemplateModel
 * unchanged.
 */
package kd.epm.eb.spread.template;

import com.alibaba.fastjson.JSONObject;

/**
 * 动态模板：一个从 A1 起的区域，行维度的成员范围展开为行
 */
public class DefaultTemplateModel extends AbstractTemplateModel {

    public DefaultTemplateModel(BgTemplate templateBaseInfo, JSONObject data) {
        super(templateBaseInfo, data);
    }
}
