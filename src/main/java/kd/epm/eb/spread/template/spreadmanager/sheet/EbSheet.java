/*
 * Holds a sheet's cells as a list of rows, each row a list that grows on demand, with null for
 * cells never touched. getECell pads rows and columns up to the requested position and puts a
 * StyleCell there, while getECellNotAdd only reads and returns null outside the filled range.
 * insertRows adds empty rows and renumbers the cells pushed down, so each cell's stored row keeps
 * matching its position in the list.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EbSheet implements ISheet, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<List<ECell>> table = new ArrayList<>(16);

    @Override
    public List<List<ECell>> getTable() {
        return table;
    }

    @Override
    public int getRealMaxRows() {
        return table.size();
    }

    @Override
    public int getRealMaxCols() {
        // Rows can differ in length, so the width is that of the longest row; an empty table gives
        // 0.
        return table.stream().mapToInt(List::size).max().orElse(0);
    }

    @Override
    public void clear() {
        table.clear();
    }

    @Override
    public ECell getECell(int row, int col) {
        // Pads with empty rows and null cells; on an empty sheet getECell(2, 1) adds three rows
        // and leaves row 2 as [null, cell].
        while (table.size() <= row) {
            table.add(new ArrayList<>(8));
        }
        List<ECell> cells = table.get(row);
        while (cells.size() <= col) {
            cells.add(null);
        }
        if (cells.get(col) == null) {
            cells.set(col, new StyleCell(row, col));
        }
        return cells.get(col);
    }

    @Override
    public ECell getECellNotAdd(int row, int col) {
        if (row < 0 || col < 0 || row >= table.size() || col >= table.get(row).size()) {
            return null;
        }
        return table.get(row).get(col);
    }

    @Override
    public void insertRows(int row, int count) {
        for (int i = 0; i < count; i++) {
            // Each new row goes in at the same index, pushing the earlier ones down; a row past
            // the end appends instead.
            table.add(Math.min(row, table.size()), new ArrayList<>(8));
        }
        // Cells below the inserted block have moved down by count, so their stored row is reset to
        // the new index.
        for (int r = row + count; r < table.size(); r++) {
            for (ECell cell : table.get(r)) {
                if (cell != null) {
                    cell.setRow(r);
                }
            }
        }
    }
}
