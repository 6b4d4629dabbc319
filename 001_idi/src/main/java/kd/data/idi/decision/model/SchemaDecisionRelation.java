/*
 * Holds one link between a schema number and a decision number, with plain getters and setters and
 * no checks on either value.
 */
package kd.data.idi.decision.model;

public class SchemaDecisionRelation {
    private String schemaNum;

    private String decisionNum;

    public String getSchemaNum() {
        return schemaNum;
    }

    public void setSchemaNum(String schemaNum) {
        this.schemaNum = schemaNum;
    }

    public String getDecisionNum() {
        return decisionNum;
    }

    public void setDecisionNum(String decisionNum) {
        this.decisionNum = decisionNum;
    }
}
