/*
 * A serializable bean for one member condition. It holds number, name, a long number for property
 * conditions, range, view id and id, all as strings, plus a prop flag. The four-argument
 * constructor leaves view id, id and prop at their defaults, null and false. The no-argument
 * constructor and the setters let it be filled one field at a time.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * 成员条件：成员（或属性值、变量）及其范围（RangeEnum 的 index），以 JSON 保存
 */
public class MemberCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    /** 属性条件：属性编码!属性值编码 */
    private String longnumber;
    /**
     * Kept as text even though it holds a range index, so readers must convert it themselves.
     */
    private String range;
    private String viewId;
    private String id;
    private boolean prop;

    public MemberCondition() {
    }

    public MemberCondition(String number, String name, String longnumber, String range) {
        this.number = number;
        this.name = name;
        this.longnumber = longnumber;
        this.range = range;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isProp() {
        return prop;
    }

    public void setProp(boolean prop) {
        this.prop = prop;
    }

    /** 显示的文本：名称，没有时为编码 */
    @Override
    public String toString() {
        // An empty name also falls back to the number: with name "" and number A001, the text
        // shown is A001.
        return name == null || name.isEmpty() ? number : name;
    }
}
