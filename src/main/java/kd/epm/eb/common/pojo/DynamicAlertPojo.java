/*
 * Plain mutable bean carrying the page title, description, message text and button type for a
 * dynamic alert; every field starts as null and has a matching getter and setter, with no checks.
 */
package kd.epm.eb.common.pojo;

/**
 * 动态提示框（DynamicAlertUtils）：标题、说明、消息、按钮（know：知道了）
 */
public class DynamicAlertPojo {

    private String pageTitleString;
    private String descriptionString;
    private String messageString;
    /**
     * Holds the button code, such as know; the bean does not validate it.
     */
    private String operationTypeString;

    public String getPageTitleString() {
        return pageTitleString;
    }

    public void setPageTitleString(String pageTitleString) {
        this.pageTitleString = pageTitleString;
    }

    public String getDescriptionString() {
        return descriptionString;
    }

    public void setDescriptionString(String descriptionString) {
        this.descriptionString = descriptionString;
    }

    public String getMessageString() {
        return messageString;
    }

    public void setMessageString(String messageString) {
        this.messageString = messageString;
    }

    public String getOperationTypeString() {
        return operationTypeString;
    }

    public void setOperationTypeString(String operationTypeString) {
        this.operationTypeString = operationTypeString;
    }
}
