/*
 * Each report process status pairs a stored code from 1 to 4 with a default Chinese label and a
 * resource key.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 报表流程状态（eb_reportprocess.status）
 */
public enum BgTaskStateEnum {

    TEMPSAVE("1", "暂存", "BgTaskStateEnum_0"),
    UNDERWAY("2", "已提交", "BgTaskStateEnum_1"),
    COMPLETED("3", "已完成", "BgTaskStateEnum_2"),
    INCOMPLETE("4", "未完成", "BgTaskStateEnum_3");

    private final String number;
    private final String name;
    private final String resId;

    BgTaskStateEnum(String number, String name, String resId) {
        this.number = number;
        this.name = name;
        this.resId = resId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // Resolves the label through ResManager on each call, keyed by resId in the epm-eb-common
        // project, instead of returning the stored text directly.
        return ResManager.loadKDString(name, resId, "epm-eb-common");
    }
}
