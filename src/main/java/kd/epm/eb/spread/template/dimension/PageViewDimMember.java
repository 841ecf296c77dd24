/*
 * Immutable, serializable record of one page dimension's chosen member number and whether that
 * member is a leaf; PageViewPanelDraw fills it.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;

/**
 * 报表页面维度上选定的成员
 */
public class PageViewDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final boolean isleaf;

    public PageViewDimMember(String number, boolean isleaf) {
        this.number = number;
        this.isleaf = isleaf;
    }

    public String getNumber() {
        return number;
    }

    public boolean isIsleaf() {
        return isleaf;
    }
}
