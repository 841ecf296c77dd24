/*
 * One lock rule for a report, called with the dynamic or the fixed context that it fills.
 */
package kd.epm.eb.spread.command.lockcontroller;

/**
 * 报表的一种锁定控制：动态报表记下锁定的单元格，固定报表记下锁定的区域；整表锁定时 stopcommand
 */
public interface ISpreadLockControl {

    void control(SpreadLockContext context);

    void controlfix(FixSpreadLockContext context);
}
