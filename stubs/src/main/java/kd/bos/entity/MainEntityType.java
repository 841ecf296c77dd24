// Stand-in for the Cosmic platform's MainEntityType: the type of a form's or bill's main entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    /** A copy with its own property list. */
    @Override
    public Object clone() {
        MainEntityType copy = new MainEntityType(getName());
        copy.getProperties().addAll(getProperties());
        return copy;
    }
}
