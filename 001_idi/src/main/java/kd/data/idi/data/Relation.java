/*
 * Names the relation kinds by lowercase code; typeToRelation returns the constant whose code
 * equals the string exactly, or null for null or unknown input.
 */
package kd.data.idi.data;

public enum Relation {
    SELF("self"),
    BOTP("botp"),
    CUSTOM("custom"),
    LINKDOWN("linkdown")
    ;
    private String type;
    Relation(String type) {
        this.type = type;
    }
    public String getType() {
        return type;
    }
    public static Relation typeToRelation(String type) {
        if (type == null) {
            return null;
        }
        for (Relation e : values()) {
            if (type.equals(e.type)) {
                return e;
            }
        }
        return null;
    }
}
