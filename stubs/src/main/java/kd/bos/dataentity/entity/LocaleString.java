// Stand-in for the host platform: a text per locale with the default locale zh_CN;
// toString() and getLocaleValue() give the text of the current locale.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString implements ILocaleString, Serializable {

    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_LOCALE = "zh_CN";

    private final Map<String, String> values = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String locale, String value) {
        values.put(locale, value);
    }

    @Override
    public String getLocaleValue() {
        String value = values.get(DEFAULT_LOCALE);
        if (value == null) {
            for (String v : values.values()) {
                if (v != null) {
                    return v;
                }
            }
        }
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        values.put(DEFAULT_LOCALE, value);
    }

    public String getLocaleValue_zh_CN() {
        return values.get(DEFAULT_LOCALE);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && values.equals(((LocaleString) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
