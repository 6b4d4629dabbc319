// Stand-in for the host platform: the entity types by name: those declared with register(), and
// for any other name one type (created on first request) that accepts properties on first use.
package kd.bos.entity;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /** The type of that name (null for no name). */
    public static MainEntityType getDataEntityType(String entityName) {
        return entityName == null ? null : TYPES.computeIfAbsent(entityName, MainEntityType::new);
    }

    /** A copy of the type holding only the named properties (see MainEntityType.getSubEntityType). */
    public static MainEntityType getSubDataEntityType(String entityName, Collection<String> properties) {
        return getDataEntityType(entityName).getSubEntityType(properties);
    }

    /** Stand-in only: declares a type (replacing any type of the same name). */
    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }
}
