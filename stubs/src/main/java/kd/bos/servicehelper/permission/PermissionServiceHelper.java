// Stand-in for the host platform: function permissions held in memory; a user has a permission
// item on an entity only once it was granted (for an app, or for any app with app null).
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionServiceHelper {

    private static final Set<String> GRANTS = ConcurrentHashMap.newKeySet();

    /** Grants a permission item (for tests and the example); app null grants it in every app. */
    public static void grant(long userId, String app, String entity, String permItemId) {
        GRANTS.add(key(userId, app, entity, permItemId));
    }

    public static boolean checkPermission(Long userId, String appId, String entity, String permItemId) {
        return hasSpecificPerm(userId, appId, entity, permItemId);
    }

    public static boolean hasSpecificPerm(long userId, String app, String entity, String permItemId) {
        return GRANTS.contains(key(userId, app, entity, permItemId)) || GRANTS.contains(key(userId, null, entity, permItemId));
    }

    private static String key(long userId, String app, String entity, String permItemId) {
        return userId + "|" + app + "|" + entity + "|" + permItemId;
    }
}
