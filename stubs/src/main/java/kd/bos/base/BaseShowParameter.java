// Stand-in for the Cosmic platform's BaseShowParameter: how a basedata object is opened.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {

    private static final long serialVersionUID = 1L;
}
