/*
 * Plain value holder for the settings of one recognition run: a check method, four Long ids and an
 * entity number, carried together so they can be passed as one object. The no-argument constructor
 * leaves every field null, while the six-argument one fills all of them at once, and setters fill
 * or change them later. None of the values is checked or defaulted here, so callers must cope with
 * nulls.
 */
package kd.data.idi.engine.attachment;

import kd.data.idi.data.attachment.CheckMethodEnum;

/***
 * 智能识别参数封装类
 */
public class AIParam {
    private CheckMethodEnum checkMethod;
    private Long validTemplateId;
    private Long customTemplateId;
    private Long recognizerId;
    private Long lcTemplateId;
    private String entityNumber;

    public AIParam() {
    }

    /**
     * Arguments are stored as given in declaration order, so swapping two of the Long ids compiles
     * but silently mixes them up.
     */
    public AIParam(CheckMethodEnum checkMethod, Long validTemplateId, Long customTemplateId, Long recognizerId, Long lcTemplateId, String entityNumber) {
        this.checkMethod = checkMethod;
        this.validTemplateId = validTemplateId;
        this.customTemplateId = customTemplateId;
        this.recognizerId = recognizerId;
        this.lcTemplateId = lcTemplateId;
        this.entityNumber = entityNumber;
    }

    public CheckMethodEnum getCheckMethod() {
        return checkMethod;
    }

    public void setCheckMethod(CheckMethodEnum checkMethod) {
        this.checkMethod = checkMethod;
    }

    public Long getValidTemplateId() {
        return validTemplateId;
    }

    public void setValidTemplateId(Long validTemplateId) {
        this.validTemplateId = validTemplateId;
    }

    public Long getCustomTemplateId() {
        return customTemplateId;
    }

    public void setCustomTemplateId(Long customTemplateId) {
        this.customTemplateId = customTemplateId;
    }

    public Long getRecognizerId() {
        return recognizerId;
    }

    public void setRecognizerId(Long recognizerId) {
        this.recognizerId = recognizerId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getLcTemplateId() {
        return lcTemplateId;
    }

    public void setLcTemplateId(Long lcTemplateId) {
        this.lcTemplateId = lcTemplateId;
    }
}
