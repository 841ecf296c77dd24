/*
 * A serializable cell style holding only the number format.
 */
package kd.epm.eb.spread.command.style;

import java.io.Serializable;

/**
 * 单元格样式：数字格式（fm）
 */
public class CellStyleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fm;

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }
}
