/*
 * Wraps a list of decision result items; the setter stores the given list reference and the getter
 * returns it.
 */
package kd.data.idi.decision.openapi;

import java.util.List;

public class ApiDecisionResult {
    private List<ApiDecisionResultItem> results;

    public List<ApiDecisionResultItem> getResults() { return results; }
    public void setResults(List<ApiDecisionResultItem> results) { this.results = results; }
}
