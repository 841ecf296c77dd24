// Stand-in for the OLAP client's cell: one member number per dimension of the dataset, and the value (null = no value).
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class BGCell implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> members;
    private final Object value;

    /** members: dimension number -> member number */
    public BGCell(Map<String, String> members, Object value) {
        this.members = new LinkedHashMap<>(members);
        this.value = value;
    }

    public Map<String, String> getMembers() {
        return members;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return members + "=" + value;
    }
}
