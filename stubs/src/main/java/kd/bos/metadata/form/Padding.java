// Stand-in for the Cosmic platform's Padding of a control.
package kd.bos.metadata.form;

public class Padding {

    private String left;
    private String right;

    public void setLeft(String left) {
        this.left = left;
    }

    public void setRight(String right) {
        this.right = right;
    }
}
