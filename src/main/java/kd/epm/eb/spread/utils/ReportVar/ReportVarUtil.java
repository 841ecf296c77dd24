/*
 * Loads rule-variable values from eb_rulevariable for one model and process type, then looks them
 * up by dimension and variable. getVarValuesByRule builds the nested map that getRealDimByVar
 * reads.
 */
package kd.epm.eb.spread.utils.ReportVar;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 变量取值：规则列表中为变量赋的值（eb_rulevariable：model、processtype、dimension 维度编码、number 变量、value 成员编码，逗号分隔）
 */
public class ReportVarUtil {

    /** 维度编码 -> 变量 -> 成员编码 */
    public static Map<String, Map<String, Set<String>>> getVarValuesByRule(int processType, Long modelId) {
        Map<String, Map<String, Set<String>>> varValues = new HashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId).and("processtype", "=", processType);
        for (DynamicObject row : QueryServiceHelper.query("eb_rulevariable", "dimension,number,value", filter.toArray())) {
            // Each value string is split on commas into an ordered set, e.g. "A,B,A" gives [A, B].
            // A repeated dimension and variable pair keeps the last row read.
            varValues.computeIfAbsent(row.getString("dimension"), k -> new HashMap<>())
                    .put(row.getString("number"), new LinkedHashSet<>(Arrays.asList(row.getString("value").split(","))));
        }
        return varValues;
    }

    /** 变量在该维度的取值；没有时按 errorMsg（%1$s 维度，%2$s 变量）报错 */
    public static Set<String> getRealDimByVar(Long modelId, String varNumber, String dimNumber, Map<String, Map<String, Set<String>>> varValues, String errorMsg) {
        // An unknown dimension or variable gives null here and so leads to the error.
        Set<String> values = varValues.getOrDefault(dimNumber, new HashMap<>()).get(varNumber);
        if (values == null || values.isEmpty()) {
            throw new KDBizException(String.format(errorMsg, dimNumber, varNumber));
        }
        return values;
    }
}
