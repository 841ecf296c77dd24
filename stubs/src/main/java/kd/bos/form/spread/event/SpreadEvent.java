// Stand-in for the Cosmic platform's SpreadEvent: an event of the spreadsheet control with its posted data.
package kd.bos.form.spread.event;

import java.util.EventObject;

import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;

public class SpreadEvent extends EventObject {

    private final SpreadPostDataInfo postData;

    public SpreadEvent(Spread source, SpreadPostDataInfo postData) {
        super(source);
        this.postData = postData;
    }

    public SpreadPostDataInfo getPostData() {
        return postData;
    }
}
