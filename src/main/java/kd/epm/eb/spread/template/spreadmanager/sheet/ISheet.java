package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.List;

/**
 * 表格页：按行存放的单元格（未用的格为 null）
 */
public interface ISheet {

    List<List<ECell>> getTable();

    int getRealMaxRows();

    /** 最宽一行的列数 */
    int getRealMaxCols();

    /** 清空单元格 */
    void clear();

    /** 取单元格，没有时建立 */
    ECell getECell(int row, int col);

    /** 取单元格，没有时为 null */
    ECell getECellNotAdd(int row, int col);

    /** 在 row 前插入 count 个空行 */
    void insertRows(int row, int count);
}
