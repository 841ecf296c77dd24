// Stand-in for the OLAP engine's cell interface: member numbers in the dataset's dimension order, and a value.
package kd.epm.eb.olap.api.metadata;

import kd.epm.eb.olap.impl.base.KDValue;

public interface IKDCell {

    String[] getMembers();

    KDValue getValue();

    void setValue(KDValue value);
}
