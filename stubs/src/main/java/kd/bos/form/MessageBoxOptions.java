// Stand-in for the Cosmic platform's MessageBoxOptions: the buttons of a confirm.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo
}
