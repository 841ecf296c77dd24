// Stand-in for the Cosmic platform's Delete operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {

    public Delete() {
        super("delete");
    }
}
