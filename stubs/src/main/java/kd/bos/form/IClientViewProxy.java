// Stand-in for the Cosmic platform's IClientViewProxy: the queue of actions sent to the client (e.g. "download" of a URL).
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String action, Object param);
}
