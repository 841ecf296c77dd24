/*
 * Each type owns one bit, from 1 to 16, plus a localised name and a checkbox key; hasPerm masks a
 * combined value.
 */
package kd.epm.eb.common.permission.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度成员权限类型：权限值 permVal 是各类型位的并集。
 */
public enum DimMembPermType {

    READ("读", "DimMembPermType_0", "read", (byte) 1),
    WRITE("写", "DimMembPermType_1", "write", (byte) 2),
    GIVE("授予", "DimMembPermType_2", "give", (byte) 4),
    MANAGER("管理", "DimMembPermType_3", "manager", (byte) 8),
    DATAPERMEXTENDS("包含下级", "DimMembPermType_4", "datapermextends", (byte) 16);

    private final String name;
    private final String resId;
    private final String boxKey;
    private final byte divNum;

    DimMembPermType(String name, String resId, String boxKey, byte divNum) {
        this.name = name;
        this.resId = resId;
        this.boxKey = boxKey;
        this.divNum = divNum;
    }

    public String getName() {
        // Resolved through ResManager on each call rather than cached.
        return ResManager.loadKDString(name, resId, "epm-eb-common");
    }

    /** 权限表格行上的复选框字段 */
    public String getBoxKey() {
        return boxKey;
    }

    public byte getDivNum() {
        return divNum;
    }

    public boolean hasPerm(byte permVal) {
        // Every bit of this type must be set: value 3 grants READ and WRITE but not GIVE.
        return (permVal & divNum) == divNum;
    }
}
