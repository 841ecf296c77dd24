/*
 * A style shared by several cell areas, which callers fill through the returned list.
 */
package kd.epm.eb.spread.command.style;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.command.rangedefined.CellArea;

/**
 * 一组单元格区域上的样式（如锁定）
 */
public class AreasStyle {

    private final List<CellArea> range = new ArrayList<>(4);

    public List<CellArea> getRange() {
        return range;
    }
}
