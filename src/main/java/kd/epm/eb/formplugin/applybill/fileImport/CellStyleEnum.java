/*
 * Maps each cell style used in file import to a string number code and a name. Each constant takes
 * its name from a private static helper, and getNumber and getName return the stored values.
 */
package kd.epm.eb.formplugin.applybill.fileImport;

enum CellStyleEnum {

    TOP("0", getTop()),
    /**
     * 必录
     */
    MUST_INPUT("1", getMustInput()),
    /**
     * 合并单元格
     */
    MERGE("2", getMerge()),
    // 文本框
    TEXT("3", getText()),
    // 标题
    TITLE("4", getTitle()),
    // 必录标题
    MUST_INPUT_TITLE("5",getMustInputTitle());
    private final String name;

    private final String number;

    /**
     * The number is the code that identifies the style, from "0" to "5" in declaration order; the
     * name is stored unchanged.
     */
    CellStyleEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    private static String getTop() {
        return "";
    }
    private static String getMustInput(){
        return "";
    }

    private static String getMerge(){
        return "";
    }


    private static String getText(){
        return "";
    }

    private static String getRowColor(){
        return "";
    }


    private static String getTitle(){
        return "";
    }

    private static String getMustInputTitle(){
        return "";
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

}
