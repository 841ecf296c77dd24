/*
 * Holds what lock controls read and write for a report. The controls read the spreadsheet manager
 * and template, add locked cells and may set the whole-sheet stop flag.
 */
package kd.epm.eb.spread.command.lockcontroller;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 动态报表锁定控制的上下文：表格模型、模板，锁定的单元格（行 -> 列），是否整表锁定
 */
public class SpreadLockContext {

    protected final IEbSpreadManager spreadManager;
    protected final ITemplateModel templateModel;
    /**
     * False until a control sets it.
     */
    private boolean stopcommand;
    /**
     * Keys are row indexes and values are the locked column indexes in that row. Controls fill the
     * map through its getter.
     */
    private final Map<Integer, Set<Integer>> lockCells = new HashMap<>(16);

    public SpreadLockContext(IEbSpreadManager spreadManager, ITemplateModel templateModel) {
        this.spreadManager = spreadManager;
        this.templateModel = templateModel;
    }

    public void setImportData(boolean importData) {
        // 锁定不用，调用方仍设置
    }

    public boolean isStopcommand() {
        return stopcommand;
    }

    public void setStopcommand(boolean stopcommand) {
        this.stopcommand = stopcommand;
    }

    public Map<Integer, Set<Integer>> getLockCells() {
        return lockCells;
    }
}
