/*
 * Serializable description of one apply template column: key, title, base entity and data type.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

/**
 * 申请单模板的一列：标识、标题、基础资料（维度）实体、数据类型
 */
public class BaseColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 数据类型：金额、数值 */
    public static final String TYPE_DECIMAL = "decimal";

    /**
     * All fields start as empty strings, not null.
     */
    private String key = "";
    private String title = "";
    private String baseEntityId = "";
    private String dataType = "";

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
