/*
 * String constants naming four IDI entities (schema, decision extra info, parameter config,
 * keyword library); the private constructor blocks instances.
 */
package kd.data.idi.constant;

public class IDIEntityConstants {

    private IDIEntityConstants() {
        // do nothing
    }

    public static final String EN_IDI_SCHEMA = "idi_schema";

    public static final String EN_IDI_DECISION_EXTINFO = "idi_decision_extinfo";

    public static final String EN_IDI_PARAM_CONFIG = "idi_param_config";

    public static final String EN_IDI_KEYWORD_LIBRARY = "idi_keyword_library";
}
