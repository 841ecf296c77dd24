/*
 * Contract for a report's spread model, implemented by EbSpreadManager and FixSpreadManager.
 * Callers read page members, areas, formulas and views from it, and getCellMembers joins a cell's
 * own members with the page members.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * 报表表格的模型：页面维度的成员、数据区域及其单元格、公式、维度视图
 */
public interface IEbSpreadManager {

    IEBook getEbook();

    /** 维度编码 -> 所选成员 */
    Map<String, PageViewDimMember> getPageViewDims();

    /** "D4:D4" -> {"formula": 公式} */
    Map<String, Map<String, String>> getFormulaMap();

    /** 固定报表的数据区域；动态报表没有 */
    List<MultiAreaManager> getMultiAreaManager();

    boolean isHasFloat();

    Map<String, Long> getDimemsionViews();

    Long getBusModelid();

    /** 要清除数据的单元格键中行与列的分隔符 */
    String getDeleteSepar();

    /** 要清除数据的单元格（动态报表：其区域的） */
    List<String> getToDeleteData();

    /** 指标编码 -> 数据类型（MetricDataTypeEnum 的 index） */
    Map<String, Integer> getMetricDatatypeMap();

    /** 报表的全部区域（动态报表为一个从 A1 起的区域） */
    List<MultiAreaManager> getAreas();

    /** 第一个区域的行维度 */
    List<String> getRowpartitionDims();

    /** 第一个区域每行的行维度成员（按 getRowpartitionDims 的次序），列维度成员行为 null */
    List<List<CellDimMember>> getRowpartitionDimMems();

    /** 缩进显示的行维度列 -> 其成员格 */
    Map<Integer, List<ECell>> getIndentcells();

    /** 区域内 (row, col) 数据格的行列成员，加上页面维度的成员（格自己的成员优先）；不是数据格时为 null */
    default Map<String, String> getCellMembers(MultiAreaManager area, int row, int col) {
        Map<String, String> members = area.getCellMembers(row, col);
        // When the area gives null, the cell is not a data cell and null passes through. Otherwise
        // page members fill only the dimensions the cell lacks, written into the very map the area
        // returned.
        if (members != null) {
            getPageViewDims().forEach((dim, member) -> members.putIfAbsent(dim, member.getNumber()));
        }
        return members;
    }
}
