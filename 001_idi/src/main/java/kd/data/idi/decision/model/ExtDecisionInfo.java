/*
 * Holds the settings of one custom check as a mutable bean, with one getter returning each field
 * as stored and one setter replacing it, and no validation or defaults beyond Java's own. The
 * primitive id and enable fields start at 0 and false, while every object-typed field, including
 * both enum fields and the boxed display type, starts as null until its setter runs.
 */
package kd.data.idi.decision.model;

import java.util.List;
import java.util.Map;

import kd.data.idi.decision.constant.DecisionExtType;
import kd.data.idi.decision.constant.MicroServiceType;

/**
 * One custom check type from idi_decision_extinfo: how it is run (a microservice or a plug-in
 * class), where to find it, whether it is enabled and how its detail is shown.
 */
public class ExtDecisionInfo {

    /**
     * Primitive, so it has no unset state: a bean never given an id reports 0.
     */
    private long id;

    private String number;

    private String name;

    /**
     * Null until set; nothing here derives it from pluginClass or serviceName.
     */
    private DecisionExtType extType;

    private MicroServiceType serviceType;

    private String cloudId;

    private String appId;

    private String serviceName;

    private String methodName;

    private String pluginClass;

    /**
     * Defaults to false, so isEnable reports false for any instance whose setter was never called.
     */
    private boolean enable;

    /**
     * CardRowDetailDisplayType code; HOVER when not configured.
     */
    private Integer detailDisplayType;

    /**
     * Configured method params, each a map with the keys param_name and param_value.
     */
    private List<Map<String, String>> methodParamsTag;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DecisionExtType getExtType() {
        return extType;
    }

    public void setExtType(DecisionExtType extType) {
        this.extType = extType;
    }

    public MicroServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(MicroServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getPluginClass() {
        return pluginClass;
    }

    public void setPluginClass(String pluginClass) {
        this.pluginClass = pluginClass;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Integer getDetailDisplayType() {
        return detailDisplayType;
    }

    public void setDetailDisplayType(Integer detailDisplayType) {
        this.detailDisplayType = detailDisplayType;
    }

    /**
     * Returns the stored list itself rather than a copy, so changes made through the result are
     * seen by this object.
     */
    public List<Map<String, String>> getMethodParamsTag() {
        return methodParamsTag;
    }

    /**
     * Keeps the caller's list by reference; later changes the caller makes to it show through the
     * getter.
     */
    public void setMethodParamsTag(List<Map<String, String>> methodParamsTag) {
        this.methodParamsTag = methodParamsTag;
    }
}
