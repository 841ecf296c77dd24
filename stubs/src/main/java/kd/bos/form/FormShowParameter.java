// Stand-in for the Cosmic platform's FormShowParameter: how a form is opened, with its custom params.
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FormShowParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formId;
    private String pageId = UUID.randomUUID().toString();
    private String parentPageId;
    private String rootPageId;
    private String appId;
    private String caption;
    private final Map<String, Object> customParams = new HashMap<>();
    private CloseCallBack closeCallBack;
    private long cacheExpireTime;
    private FormConfig formConfig;
    private final OpenStyle openStyle = new OpenStyle();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return appId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    /** The configuration set on the parameter, else the form's own: its entity is the form. */
    public FormConfig getFormConfig() {
        if (formConfig == null) {
            formConfig = new FormConfig();
            formConfig.setEntityTypeId(formId);
        }
        return formConfig;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setCacheExpireTime(long cacheExpireTime) {
        this.cacheExpireTime = cacheExpireTime;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }
}
