/*
 * A style context for fixed reports that adds an area-style list to the enum-cell lists of the
 * base context.
 */
package kd.epm.eb.spread.command.stylecontroller;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

/**
 * 固定报表的样式上下文：另有区域样式
 */
public class FixSpreadStyleControlContext extends SpreadStyleControlContext {

    /**
     * Style controls fill this list through the getter.
     */
    private final List<Object> areasStyles = new ArrayList<>(16);

    public List<Object> getAreasStyles() {
        return areasStyles;
    }

    public void setFormView(IFormView formView) {
        // 样式上下文不用，调用方仍设置
    }
}
