package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;

/**
 * 非明细成员格的锁定控制（固定报表）；同 RealNoLeafCellLockController，此处没有这种控制器。
 */
public abstract class RealFixNoLeafCellLockController implements ISpreadLockControl {
}
