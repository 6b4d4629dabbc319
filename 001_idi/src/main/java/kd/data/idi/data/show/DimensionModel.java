package kd.data.idi.data.show;

/**
 * One dimension of an indicator value: the dimension's display name and its value.
 */
public class DimensionModel {

    private String key;

    /**
     * Text only; callers format numbers or dates before setting it.
     */
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
