// Stand-in for the Cosmic platform's SetFilterListener.
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
