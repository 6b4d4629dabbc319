package kd.data.idi.data.attachment;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One field of an LC recognition "detail": the field key, its raw value, the confidence and the
 * field type the service gave. A table field's value is the list of its rows, each row mapping
 * a column to {value, confidence, fieldType}.
 */
public class LcField implements Serializable {

    /**
     * Fixed serial id. Changing the fields without care breaks reading of instances serialized
     * earlier.
     */
    private static final long serialVersionUID = 5384716201193473380L;

    private String key;

    /**
     * Object because a table field holds a list of row maps while other fields hold a single
     * value; check the type before casting.
     */
    private Object value;

    /**
     * BigDecimal keeps the confidence exactly as given, with no float rounding.
     */
    private BigDecimal confidence;

    private String fieldType;

    public LcField() {
    }

    public LcField(String key, Object value, BigDecimal confidence, String fieldType) {
        this.key = key;
        this.value = value;
        this.confidence = confidence;
        this.fieldType = fieldType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public BigDecimal getConfidence() {
        return confidence;
    }

    public void setConfidence(BigDecimal confidence) {
        this.confidence = confidence;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
