// Stand-in for the host platform: form configurations. A form's caption is its entity's display
// name; a list configuration exists only when one was registered.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {

    private static final Map<String, FormConfig> LIST_CONFIGS = new ConcurrentHashMap<>();

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        config.setCaption(EntityMetadataCache.getDataEntityType(formId).getDisplayName());
        return config;
    }

    /** The list configuration registered for the entity, or null. */
    public static FormConfig getListFormConfig(String entityNumber) {
        return LIST_CONFIGS.get(entityNumber);
    }

    /** Stand-in only: declares the list configuration of an entity. */
    public static void registerListFormConfig(String entityNumber, FormConfig config) {
        LIST_CONFIGS.put(entityNumber, config);
    }
}
