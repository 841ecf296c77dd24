/*
 * Immutable, serializable entry of an ad hoc query solution, produced by
 * ExcelReportHelper.getSolutionDimMembers: a dimension number, the chosen member number, its
 * display name and where it sits in the layout.
 */
package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

import java.io.Serializable;

/**
 * 多维查询方案的一个维度：成员及其位置（page 页面、col 列）
 */
public class AdHocSolutionDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimension;
    private final String member;
    /**
     * Null when the model cache returned no member for the number.
     */
    private final String memberName;
    /**
     * ExcelReportHelper sets this to either "page" or "col".
     */
    private final String location;

    public AdHocSolutionDimMember(String dimension, String member, String memberName, String location) {
        this.dimension = dimension;
        this.member = member;
        this.memberName = memberName;
        this.location = location;
    }

    public String getDimension() {
        return dimension;
    }

    public String getMember() {
        return member;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getLocation() {
        return location;
    }
}
