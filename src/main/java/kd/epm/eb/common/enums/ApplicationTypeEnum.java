/*
 * Maps the single application constant BGM to its code text bgm.
 */
package kd.epm.eb.common.enums;

/**
 * 应用
 */
public enum ApplicationTypeEnum {

    BGM("bgm");

    private final String appnum;

    ApplicationTypeEnum(String appnum) {
        this.appnum = appnum;
    }

    public String getAppnum() {
        return appnum;
    }
}
