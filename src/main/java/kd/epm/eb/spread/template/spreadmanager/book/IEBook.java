/*
 * Indexed, iterable set of sheets; EbSpreadManager gives one sheet per area.
 */
package kd.epm.eb.spread.template.spreadmanager.book;

import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 表格的页
 */
public interface IEBook extends Iterable<ISheet> {

    ISheet getSheet(int index);
}
