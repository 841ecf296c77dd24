/*
 * Mutable bean for batch editing; the id set starts empty and keeps insertion order, but the
 * setter can replace it with any set.
 */
package kd.epm.eb.common.pojo;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 批量编辑：选中的报表模板 id，以及关闭时点的按钮。
 */
public class BatchModifyPojo {

    private Set<Long> idLongSet = new LinkedHashSet<>();
    private String keyString;

    public Set<Long> getIdLongSet() {
        return idLongSet;
    }

    public void setIdLongSet(Set<Long> idLongSet) {
        this.idLongSet = idLongSet;
    }

    public String getKeyString() {
        return keyString;
    }

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }
}
