// Stand-in for the OLAP engine's cell: member numbers in the dataset's dimension order, and a value.
package kd.epm.eb.olap.impl.metadata;

import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;

public class KDCell implements IKDCell {

    private final String[] members;
    private KDValue value = KDValue.valueOf(null);

    private KDCell(String[] members) {
        this.members = members.clone();
    }

    public static IKDCell of(String[] members) {
        return new KDCell(members);
    }

    @Override
    public String[] getMembers() {
        return members.clone();
    }

    @Override
    public KDValue getValue() {
        return value;
    }

    @Override
    public void setValue(KDValue value) {
        this.value = value;
    }
}
