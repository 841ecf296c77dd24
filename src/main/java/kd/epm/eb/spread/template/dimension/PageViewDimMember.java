package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;

/**
 * 报表页面维度上选定的成员
 */
public class PageViewDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;

    public PageViewDimMember(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
