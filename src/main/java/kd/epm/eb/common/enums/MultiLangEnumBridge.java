/*
 * Thin subclass of the platform's multilingual text holder that passes description, resource id
 * and system type straight to the platform constructor.
 */
package kd.epm.eb.common.enums;

/**
 * EB 的多语言文本，即平台的 MultiLangEnumBridge
 */
public class MultiLangEnumBridge extends kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge {

    private static final long serialVersionUID = 1L;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}
