// Stand-in for the Cosmic platform's ShowType: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
