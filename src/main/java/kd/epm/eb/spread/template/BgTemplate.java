/*
 * Header of a budget template. Every field is final except the data unit, which setDataunit may
 * replace. AbstractTemplateModel takes its initial model id from getModelID.
 */
package kd.epm.eb.spread.template;

import java.io.Serializable;

/**
 * 预算模板的表头（eb_templateentity）：类型、体系、业务模型、数据集、金额单位
 */
public class BgTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id, number, name, type, model, business model and dataset are fixed at construction.
     */
    private final Long id;
    private final String number;
    private final String name;
    private final String templatetype;
    private final Long modelID;
    private final Long bizModel;
    private final Long datasetID;
    /**
     * The only mutable field; it is stored as text, not as a number.
     */
    private String dataunit;

    public BgTemplate(Long id, String number, String name, String templatetype, Long modelID, Long bizModel,
                      Long datasetID, String dataunit) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.templatetype = templatetype;
        this.modelID = modelID;
        this.bizModel = bizModel;
        this.datasetID = datasetID;
        this.dataunit = dataunit;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** BgTemplateTypeEnum 的 number */
    public String getTemplatetype() {
        return templatetype;
    }

    public Long getModelID() {
        return modelID;
    }

    public Long getBizModel() {
        return bizModel;
    }

    public Long getDatasetID() {
        return datasetID;
    }

    /** 金额单位：10 的幂次，如 "3" 为千元 */
    public String getDataunit() {
        return dataunit;
    }

    public void setDataunit(String dataunit) {
        this.dataunit = dataunit;
    }
}
