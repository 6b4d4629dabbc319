/*
 * String constants for IDI front-end operation keys and field names; the class is final with a
 * private constructor, so it is never instantiated or extended.
 */
package kd.data.idi.constant;

/**
 * IDI 前端字段<br/>
 */
public final class IDIUIConstants {

    private IDIUIConstants() {
        // do nothing
    }

    public static final String OPERATE_KEY_DELETE = "delete";

    public static final String OPERATE_KEY_SAVE = "save";

    public static final String OPERATE_KEY_MODIFY = "modify";

    public static final String OPERATE_KEY_VIEW = "view";

    public static final String FIELD_ID = "id";

    public static final String FIELD_NUMBER = "number";

    public static final String FIELD_ENABLE = "enable";
}
