// Stand-in for the host platform: reads design metadata. A form or entity is known by its number
// (its metadata id); a form's entity is the entity of the same number.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    private MetadataDao() {
    }

    /**
     * Here the number is the id; the platform looks the id up.
     */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** A FormMetadata for MetaCategory.Form, an EntityMetadata for MetaCategory.Entity. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return category == MetaCategory.Form ? new FormMetadata(id) : new EntityMetadata();
    }
}
