/*
 * Describes the hover tooltip of a decision: a hover field plus the fields whose values fill it.
 * extractProperties splits those fields on whether their bill type is "srcbill", so source-bill
 * and other property names can be gathered apart.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Set;

public class DecisionFrontEndConfig {
    private String hoverField;
    private List<DecisionFrontEndConfigField> hoverFieldContents;

    public String getHoverField() {
        return hoverField;
    }

    public void setHoverField(String hoverField) {
        this.hoverField = hoverField;
    }

    public List<DecisionFrontEndConfigField> getHoverFieldContents() {
        return hoverFieldContents;
    }

    public void setHoverFieldContents(List<DecisionFrontEndConfigField> hoverFieldContents) {
        this.hoverFieldContents = hoverFieldContents;
    }

    /**
     * With fields [srcbill/a, x/b], isSrc true adds {a} and false adds {b}. A field with a null
     * bill type fails the equals test, so it counts as non-source.
     */
    public void extractProperties(Set<String> varSet, String billType, boolean isSrc) {
        if (hoverFieldContents != null) {
            for (DecisionFrontEndConfigField field : hoverFieldContents) {
                if (isSrc && "srcbill".equals(field.getBillType())) {
                    varSet.add(field.getPropName());
                } else if (!isSrc && !"srcbill".equals(field.getBillType())) {
                    varSet.add(field.getPropName());
                }
            }
        }
    }
}
