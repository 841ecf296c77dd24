// Stand-in for the Cosmic platform's HyperLinkClickEvent: a hyperlink cell of a list or grid was clicked.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public HyperLinkClickEvent(Object source) {
        super(source);
    }
}
