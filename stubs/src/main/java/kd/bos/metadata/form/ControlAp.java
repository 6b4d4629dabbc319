// Stand-in for the host platform: the design metadata of a control; createControl() gives the
// map sent to the client (type, key and the attributes set).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp {

    private String id;
    private String key;
    private LocaleString name;
    private LocaleString width;
    private LocaleString height;
    private String customeStyles;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setCustomeStyles(String customeStyles) {
        this.customeStyles = customeStyles;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getClass().getSimpleName());
        put(map, "id", id);
        put(map, "key", key);
        put(map, "name", name);
        put(map, "width", width);
        put(map, "height", height);
        put(map, "customeStyles", customeStyles);
        addAttributes(map);
        return map;
    }

    /** The attributes of the control's own kind. */
    protected void addAttributes(Map<String, Object> map) {
    }

    protected static void put(Map<String, Object> map, String name, Object value) {
        if (value != null) {
            map.put(name, value);
        }
    }
}
