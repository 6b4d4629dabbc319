// Stand-in for the host platform: the storage property holding the per-locale texts of
// multi-language fields.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;
}
