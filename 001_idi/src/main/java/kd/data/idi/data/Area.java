/*
 * Models one recognition area as a title, a key and a list of Decisions. Its query methods each
 * scan that list: one checks whether any decision has control, one checks whether any is an LC
 * attachment, and one collects the LC template fields grouped by template id. A null or empty
 * decision list makes both checks false and yields an empty map.
 */
package kd.data.idi.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.CollectionUtils;

/**
 * 智能识别区域
 */
public class Area {

    private String title;

    private List<Decision> decision;

    private String pk;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Decision> getDecision() {
        return decision;
    }

    public void setDecision(List<Decision> decision) {
        this.decision = decision;
    }

    /**
     * Returns true at the first decision that reports control and skips the rest of the list.
     */
    public boolean hasControl() {
        if (decision != null && !decision.isEmpty()) {
            for (Decision d : decision) {
                if (d.hasControl()) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    /**
     * Same scan as hasControl, but for LC attachments; it stops at the first match.
     */
    public boolean hasLC() {
        if (decision != null && !decision.isEmpty()) {
            for (Decision d : decision) {
                if (d.isLCAttachment()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Groups the fields of every LC-attachment decision by template id; for example, two decisions
     * on template 5 returning {a} and {b} produce 5 -> {a, b}.
     */
    public Map<Long, Set<String>> achieveLcTemplateField(String billType) {
        Map<Long, Set<String>> lcTemplateFieldMap = new HashMap<>(10);
        if (decision != null && !decision.isEmpty()) {
            for (Decision d : decision) {
                if (d.isLCAttachment()) {
                    Long templateId = d.achieveLcTemplateId();
                    Set<String> lcTemplateFieldSet = lcTemplateFieldMap.get(templateId);
                    // Merges only into a non-empty existing set. Otherwise the decision's own
                    // returned set is stored under the id, and later decisions with the same id
                    // add into that object, so it must be mutable.
                    if (CollectionUtils.isNotEmpty(lcTemplateFieldSet)) {
                        lcTemplateFieldSet.addAll(d.achieveLcTemplateField(billType));
                    } else {
                        lcTemplateFieldSet = d.achieveLcTemplateField(billType);
                        lcTemplateFieldMap.put(templateId, lcTemplateFieldSet);
                    }
                }
            }
        }
        return lcTemplateFieldMap;
    }
}
