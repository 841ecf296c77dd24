// Stand-in for the Cosmic platform's HyperLinkClickListener: told of hyperlink clicks.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
