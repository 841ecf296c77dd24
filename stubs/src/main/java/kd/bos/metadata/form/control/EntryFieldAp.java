// Stand-in for the Cosmic platform's EntryFieldAp: the design metadata of a field's control with its caption.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {

    public void setQuickAddNew(boolean quickAddNew) {
        props.put("quickAddNew", quickAddNew);
    }

    public void setShowTitle(boolean showTitle) {
        props.put("showTitle", showTitle);
    }

    public void setFieldTextAlign(String align) {
        props.put("fieldTextAlign", align);
    }

    public void setLabelDirection(String direction) {
        props.put("labelDirection", direction);
    }
}
