// Stand-in for the Cosmic platform's OpenStyle: how a form is opened.
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
