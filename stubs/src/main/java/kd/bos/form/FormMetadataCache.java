// Stand-in for the host platform: form configurations. A form's caption is its entity's display
// name; no list configuration is declared on the stand-in.
package kd.bos.form;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        config.setCaption(EntityMetadataCache.getDataEntityType(formId).getDisplayName());
        return config;
    }

    /** The list configuration of the entity: none on the stand-in. */
    public static FormConfig getListFormConfig(String entityNumber) {
        return null;
    }
}
