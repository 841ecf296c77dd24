// Stand-in for the Cosmic platform's LookUpDataArgs: a look-up (drop-down) asked for in a spread cell.
package kd.bos.form.spread;

public class LookUpDataArgs {

    private int r;
    private int c;
    private Object value;

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
