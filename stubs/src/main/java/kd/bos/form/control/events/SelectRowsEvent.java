// Stand-in for the Cosmic platform's SelectRowsEvent: the user ticked rows of an entry grid.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SelectRowsEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int[] newRows;

    public SelectRowsEvent(Object source, int[] newRows) {
        super(source);
        this.newRows = newRows;
    }

    /** the ticked rows, by their index over all pages */
    public int[] getNewRows() {
        return newRows;
    }
}
