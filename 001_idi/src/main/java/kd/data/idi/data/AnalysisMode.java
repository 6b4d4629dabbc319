/*
 * Two analysis modes, scored and unscored, each bound to a lowercase string code.
 */
package kd.data.idi.data;

public enum AnalysisMode {

    SCORE("score"),

    NOSCORE("noscore");

    private String type;

    private AnalysisMode(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Finds the mode whose code equals the argument exactly and case-sensitively; null or unknown
     * input such as "Score" returns null.
     */
    public static AnalysisMode typeToRelation(String type) {
        if (type != null) {
            for (AnalysisMode e : AnalysisMode.values()) {
                if (type.equals(e.type)) {
                    return e;
                }
            }
        }
        return null;
    }
}
