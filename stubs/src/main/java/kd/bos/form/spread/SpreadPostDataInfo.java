// Stand-in for the Cosmic platform's SpreadPostDataInfo: what the spreadsheet posts back (values, invoke parameters).
package kd.bos.form.spread;

import java.util.LinkedHashMap;

public class SpreadPostDataInfo {

    private LinkedHashMap<String, Object> values;
    private LinkedHashMap<String, Object> invokeParams;

    public LinkedHashMap<String, Object> getValues() {
        return values;
    }

    public void setValues(LinkedHashMap<String, Object> values) {
        this.values = values;
    }

    public LinkedHashMap<String, Object> getInvokeParams() {
        return invokeParams;
    }

    public void setInvokeParams(LinkedHashMap<String, Object> invokeParams) {
        this.invokeParams = invokeParams;
    }
}
