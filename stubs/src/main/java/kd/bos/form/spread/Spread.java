// Stand-in for the Cosmic platform's Spread: the spreadsheet control.
package kd.bos.form.spread;

import kd.bos.form.control.Control;

public class Spread extends Control {
}
