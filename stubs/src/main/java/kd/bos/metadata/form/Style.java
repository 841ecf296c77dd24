// Stand-in for the Cosmic platform's Style: margin and padding of a control.
package kd.bos.metadata.form;

public class Style {

    private Margin margin;
    private Padding padding;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }
}
