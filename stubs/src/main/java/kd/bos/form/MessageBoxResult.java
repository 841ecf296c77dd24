// Stand-in for the Cosmic platform's MessageBoxResult: the user's answer to a confirm.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
