/*
 * Three string constants naming the IDI core, form-plugin and operation-plugin system types.
 */
package kd.data.idi.constant;

/**
 * IDI SystemType
 */
public class IDISystemType {

    public static final String DATA_IDI_CORE = "data-idi-core";

    public static final String DATA_IDI_FORMPLUGIN = "data-idi-formplugin";

    public static final String DATA_IDI_OPPLUGIN = "data-idi-opplugin";
}
