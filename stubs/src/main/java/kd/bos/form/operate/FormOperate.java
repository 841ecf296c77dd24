// Stand-in for the Cosmic platform's FormOperate: an operation of a form, known by its type.
package kd.bos.form.operate;

public class FormOperate {

    private final String type;

    public FormOperate(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
