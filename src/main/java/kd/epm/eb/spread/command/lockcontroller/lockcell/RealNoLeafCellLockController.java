package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;

/**
 * 非明细成员格的锁定控制（动态报表）。此处报表的非明细格由表格模型锁定（单元格 l，见 AbstractReportPlugin.resolveSpreadLock），
 * 没有这种控制器。
 */
public abstract class RealNoLeafCellLockController implements ISpreadLockControl {
}
