/*
 * A lock context for fixed reports. It adds a list of locked-area styles on top of the cell lock
 * map of the base context.
 */
package kd.epm.eb.spread.command.lockcontroller;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 固定报表锁定控制的上下文：锁定的区域
 */
public class FixSpreadLockContext extends SpreadLockContext {

    /**
     * Lock controls fill this list through its getter; the list itself is never replaced.
     */
    private final List<AreasStyle> areasStyles = new ArrayList<>(4);

    public FixSpreadLockContext(IEbSpreadManager spreadManager, ITemplateModel templateModel) {
        super(spreadManager, templateModel);
    }

    public List<AreasStyle> getAreasStyles() {
        return areasStyles;
    }
}
