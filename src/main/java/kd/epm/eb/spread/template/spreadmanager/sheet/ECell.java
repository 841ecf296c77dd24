/*
 * Mutable, serializable cell of a sheet holding its position, value, a float flag and a small
 * string-keyed map of extra data. setMember and the two number getters are shorthands over that
 * map's DIM_NUMBER and MEMBER_NUMBER keys. Values set through setUserObject under those keys are
 * therefore read back by the getters too.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 表格的一个单元格：值与附加信息（userObject）。
 * 行列维度成员格：dimnumber（维度编码）、number（成员编码）；浮动范围格：scope；锁定格：l。
 */
public class ECell implements Serializable {

    private static final long serialVersionUID = 1L;
    /** userObject 的键：行列维度成员格的维度编码、成员编码 */
    public static final String DIM_NUMBER = "dimnumber";
    public static final String MEMBER_NUMBER = "number";

    private int row;
    private int col;
    private Object value;
    private boolean floatCell;
    private final Map<String, Object> userObject = new HashMap<>(4);

    /**
     * Leaves row and col at 0.
     */
    public ECell() {
    }

    public ECell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** 浮动出的行上浮动维度的成员格 */
    public boolean isFloatCell() {
        return floatCell;
    }

    public void setFloatCell(boolean floatCell) {
        this.floatCell = floatCell;
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    public Object getUserObject(String key, Object defaultValue) {
        // A key stored with a null value gives null, not the default, as Map.getOrDefault only
        // falls back for an absent key.
        return userObject.getOrDefault(key, defaultValue);
    }

    public void setUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    public String getDimNumber() {
        // The value is cast to String, so a non-string stored under DIM_NUMBER throws
        // ClassCastException here; the same holds for MEMBER_NUMBER below.
        return (String) userObject.get(DIM_NUMBER);
    }

    public String getMemberNumber() {
        return (String) userObject.get(MEMBER_NUMBER);
    }

    /** 行列维度成员格的维度与成员 */
    public void setMember(String dimNumber, String memberNumber) {
        userObject.put(DIM_NUMBER, dimNumber);
        userObject.put(MEMBER_NUMBER, memberNumber);
    }
}
