// Stand-in for the host platform: the head type of a bill or basedata, with its entries and
// sub-entries (getAllEntities) and all their fields (getAllFields).
package kd.bos.entity;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    /** The head (under the type's name) and every entry and sub-entry, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collectEntities(this, all);
        return all;
    }

    private static void collectEntities(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
                collectEntities((EntityType) ((EntryProp) p).getItemType(), all);
            }
        }
    }

    /** The fields of the head and of every entry, by field name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : entity.getFields().entrySet()) {
                fields.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return fields;
    }

    /** The property of that name in the head or in any entry, or null. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType entity : getAllEntities().values()) {
            IDataEntityProperty p = entity.getProperties().get(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /**
     * A copy of this type holding only the named properties (names of any level, or dotted paths
     * through entries); an entry is kept when it or one of its properties is named, whole when
     * none of its properties is named.
     */
    public MainEntityType getSubEntityType(Collection<String> properties) {
        Set<String> names = new HashSet<>();
        for (String selector : properties) {
            DynamicObjectType cur = this;
            for (String seg : selector.trim().split("\\.")) {
                names.add(seg);
                DynamicProperty p = cur == null ? null : cur.getProperty(seg);
                if (!(p instanceof EntryProp)) {
                    break;
                }
                cur = ((EntryProp) p).getItemType();
            }
        }
        MainEntityType sub = (MainEntityType) clone();
        retain(sub, names);
        return sub;
    }

    private static void retain(DynamicObjectType type, Set<String> names) {
        for (IDataEntityProperty p : type.getProperties()) {
            boolean keep = names.contains(p.getName());
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                if (hasNamed(item, names)) {
                    retain(item, names);
                    keep = true;
                }
            }
            boolean system = p == type.getPrimaryKey() || "seq".equals(p.getName()) && type instanceof EntryType;
            if (!keep && !system) {
                type.getProperties().remove(p);
            }
        }
    }

    private static boolean hasNamed(DynamicObjectType type, Set<String> names) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p != type.getPrimaryKey() && names.contains(p.getName())
                    || p instanceof EntryProp && hasNamed(((EntryProp) p).getItemType(), names)) {
                return true;
            }
        }
        return false;
    }

    /** Builds the host's property indexes; nothing to build here. */
    public void createPropIndexsNoCache() {
    }
}
