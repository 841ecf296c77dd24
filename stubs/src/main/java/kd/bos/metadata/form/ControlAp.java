// Stand-in for the Cosmic platform's ControlAp: the design metadata of a control; createControl gives the map the
// browser builds the control from, buildRuntimeControl the server's control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp<T> {

    protected final Map<String, Object> props = new LinkedHashMap<>();

    public String getKey() {
        return (String) props.get("key");
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setName(LocaleString name) {
        props.put("name", name.toString());
    }

    public void setWidth(LocaleString width) {
        props.put("width", width.toString());
    }

    public void setHeight(LocaleString height) {
        props.put("height", height.toString());
    }

    public void setStyle(Style style) {
        props.put("style", style);
    }

    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(props);
    }

    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(getKey());
        return control;
    }
}
