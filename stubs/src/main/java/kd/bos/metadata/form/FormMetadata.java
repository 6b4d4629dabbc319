// Stand-in for the host platform: the design metadata of a form: the id of its entity.
package kd.bos.metadata.form;

public class FormMetadata {

    private final String entityId;

    public FormMetadata(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
