/*
 * An immutable rectangle of cells; rows r to r + rc - 1 and columns c to c + cc - 1 under the
 * field meanings above.
 */
package kd.epm.eb.spread.command.rangedefined;

/**
 * 表格中的一片单元格：起始行 r、行数 rc、起始列 c、列数 cc
 */
public class CellArea {

    private final int r;
    private final int rc;
    private final int c;
    private final int cc;

    public CellArea(int r, int rc, int c, int cc) {
        this.r = r;
        this.rc = rc;
        this.c = c;
        this.cc = cc;
    }

    public int getR() {
        return r;
    }

    public int getRc() {
        return rc;
    }

    public int getC() {
        return c;
    }

    public int getCc() {
        return cc;
    }
}
