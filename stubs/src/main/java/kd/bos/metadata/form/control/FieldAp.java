// Stand-in for the Cosmic platform's FieldAp: the design metadata of a field's control.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {

    private Field<?> field;

    public void setFireUpdEvt(boolean fireUpdEvt) {
        props.put("fireUpdEvt", fireUpdEvt);
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("mustInput", field.isMustInput());
        return map;
    }
}
