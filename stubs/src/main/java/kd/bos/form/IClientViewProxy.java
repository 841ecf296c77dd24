// Stand-in for the Cosmic platform's IClientViewProxy: actions sent to the page in the browser.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String action, Object params);
}
