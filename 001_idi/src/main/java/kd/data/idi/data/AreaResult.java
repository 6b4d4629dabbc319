/*
 * Pairs an Area with the results of its decisions, leaving out null results and results whose
 * status is "empty".
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

public class AreaResult {

    private Area area;

    private List<DecisionResult> decisionResults;

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public void addDecisionResult(DecisionResult result) {
        // Filtered results are dropped without notice, so this method never adds a null or
        // "empty"-status entry.
        if (result == null || "empty".equals(result.getStatus())) {
            return;
        }
        if (decisionResults == null) {
            decisionResults = new ArrayList<>();
        }
        decisionResults.add(result);
    }

    public List<DecisionResult> getDecisionResults() {
        // Created on first read, so this getter never returns null, even after
        // setDecisionResults(null).
        if (decisionResults == null) {
            decisionResults = new ArrayList<>();
        }
        return decisionResults;
    }

    public void setDecisionResults(List<DecisionResult> decisionResults) {
        this.decisionResults = decisionResults;
    }
}
