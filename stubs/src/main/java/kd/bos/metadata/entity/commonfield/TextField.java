// Stand-in for the Cosmic platform's TextField: a text field's design metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;

public class TextField extends Field<TextProp> {

    private int editStyle;

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }
}
