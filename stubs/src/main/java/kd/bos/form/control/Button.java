// Stand-in for the Cosmic platform's Button.
package kd.bos.form.control;

public class Button extends Control {
}
