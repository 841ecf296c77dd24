/*
 * An ECell that also carries a number-format string, null until setFormatter is called; the string
 * is serialized along with the cell.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

/**
 * 带样式的单元格：数字格式（如 "#,##0.00"），没有时为 null
 */
public class StyleCell extends ECell {

    private static final long serialVersionUID = 1L;

    private String formatter;

    public StyleCell(int row, int col) {
        super(row, col);
    }

    public String getFormatter() {
        return formatter;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }
}
