package kd.epm.eb.spread.control;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.epm.eb.common.utils.ExcelUtils;

/**
 * 报表表格的显示面：报表把单元格的值、插入的行、隐藏的行、公式与下拉写到这里。行列从 0 起。
 */
public interface ISpreadContainer {

    /** null 清空单元格 */
    void setValue(int row, int col, Object value);

    /** 在 row 前插入 count 行，其下的行下移 */
    void insertRows(int row, int count);

    void setRowsVisible(List<Integer> rows, boolean visible);

    /** 显示或隐藏列；不显示的容器不处理 */
    default void setColsVisible(List<Integer> cols, boolean visible) {
    }

    void setFormula(int row, int col, String formula);

    /** 取数后的一个数据格 {"r": 行, "c": 列, "v": 值, ...}：写值 */
    default void setCellValue(Map<String, Object> cellMap) {
        setValue((Integer) cellMap.get("r"), (Integer) cellMap.get("c"), cellMap.get("v"));
    }

    /** 按保存的表格布局（JSON：{"A1": 文本}）重建表格 */
    default void rebuildSpread(String serial) {
        JSON.parseObject(serial).forEach((pos, value) -> {
            int[] xy = ExcelUtils.pos2xy(pos);
            setValue(xy[1], xy[0], value);
        });
    }

    /** 区域样式；不显示样式的容器不处理 */
    default void setCellStyle(List<?> areasStyles) {
    }

    /** 下拉（枚举）单元格 {行, 列}，枚举指标在行上；不显示下拉的容器不处理 */
    default void setFListCellsByRow(List<?> cells, boolean isEnum, boolean isLock) {
    }

    /** 下拉（枚举）单元格 {行, 列}，枚举指标在列上；不显示下拉的容器不处理 */
    default void setFListCellsByCol(List<?> cells, boolean isEnum, boolean isLock) {
    }

    /** 当前单元格下拉的枚举项（每项为 [指标编码, 枚举编码, 枚举名称]）；不显示下拉的容器不处理 */
    default void setCurrentCellEnumItems(List<Object> items) {
    }
}
