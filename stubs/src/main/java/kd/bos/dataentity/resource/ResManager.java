// Stand-in for the host platform: localized resources; a text is its default (Chinese) text.
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    /**
     * Returns the description unchanged; the platform looks up the localized text by resourceId.
     */
    public static String loadKDString(String description, String resourceId, String systemType) {
        return description;
    }

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return description;
    }
}
