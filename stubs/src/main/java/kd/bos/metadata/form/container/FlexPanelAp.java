// Stand-in for the Cosmic platform's FlexPanelAp: a panel's design metadata, with the controls in it.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp<FlexPanelAp> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return map;
    }
}
