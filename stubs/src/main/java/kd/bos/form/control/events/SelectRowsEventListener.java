// Stand-in for the Cosmic platform's SelectRowsEventListener.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {

    void selectRows(SelectRowsEvent e);
}
