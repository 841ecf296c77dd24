/*
 * One style rule for fixed reports, called with the fixed style context that it fills.
 */
package kd.epm.eb.spread.command.stylecontroller;

/**
 * 固定报表的一种样式：往样式上下文中放入单元格样式或下拉格
 */
public interface ISpreadStyleControl {

    void controlFix(FixSpreadStyleControlContext context);
}
