/*
 * Turns report values into display text. An amount unit given as a power of ten becomes its
 * localized unit name. A dimension member becomes its number or its name, looked up in the model
 * cache under the dimension's view. setMemberCell combines the member lookup with writing the
 * cell, and getEnumMetric picks an enumerated metric member out of a cell's member map.
 */
package kd.epm.eb.spread.utils;

import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * 报表的显示文本，单元格上的枚举指标
 */
public class ReportHelper {

    /** 金额单位的名称：10 的幂次 0 元、3 千元、4 万元、6 百万元、8 亿元 */
    public static String getDataUnitName(int dataUnit) {
        switch (dataUnit) {
            case 0:
                return ResManager.loadKDString("元", "ReportHelper_0", "epm-eb-spread");
            case 3:
                return ResManager.loadKDString("千元", "ReportHelper_1", "epm-eb-spread");
            case 4:
                return ResManager.loadKDString("万元", "ReportHelper_2", "epm-eb-spread");
            case 6:
                return ResManager.loadKDString("百万元", "ReportHelper_3", "epm-eb-spread");
            case 8:
                return ResManager.loadKDString("亿元", "ReportHelper_4", "epm-eb-spread");
            default:
                // Powers with no name, such as 2 or 5, give an empty string.
                return "";
        }
    }

    /** 单元格上成员的文本：显示方式 1 为编码，其余为名称；体系中没有的成员显示编码 */
    public static String getMemberText(IModelCacheHelper modelCache, Map<String, Long> views, String dim, String number,
                                       int displayType) {
        Member member = modelCache.getMember(dim, views.get(dim), number);
        // A member missing from the cache falls back to its number, whatever the display type.
        return member == null || displayType == MemberDisplayTypeEnum.NUMBER.getIndex() ? number : member.getName();
    }

    /** 行列维度成员格：维度、成员，及按显示方式的文本 */
    public static void setMemberCell(ECell cell, IModelCacheHelper modelCache, Map<String, Long> views, String dim, String number,
                                     int displayType) {
        cell.setMember(dim, number);
        cell.setValue(getMemberText(modelCache, views, dim, number, displayType));
    }

    /** 单元格成员（维度编码 -> 成员编码，可为 null）中的指标为枚举类型时，该指标成员，否则 null；成员中有指标时才取 modelCache */
    public static Member getEnumMetric(Map<String, String> members, Supplier<IModelCacheHelper> modelCache, Map<String, Long> views) {
        String metric = SysDimensionEnum.Metric.getNumber();
        // The Supplier defers getting the cache, so none is fetched when the map is null or has no
        // metric entry.
        Member member = members == null || !members.containsKey(metric) ? null
                : modelCache.get().getMember(metric, views.get(metric), members.get(metric));
        // A metric member of any other data type gives null, as does a member that is not found.
        return member != null && DataTypeEnum.ENUMTP.getOIndex().equals(member.getDatatype()) ? member : null;
    }
}
