package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 提示框的内容：标题、描述、消息、操作类型（know：知道了）
 */
public class DynamicAlertPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pageTitleString;
    private String descriptionString;
    private String messageString;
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
