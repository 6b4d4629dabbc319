// Stand-in for the host platform's built-in script functions: the ones the project writes into
// scripts (valueToString, the text of a multi-language value).
package kd.bos.formula.platform.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public class BaseFormulaFunctions {

    /** The text of a locale value in the current language, else toString; a list gives a list of texts. */
    public Object valueToString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Collection) {
            List<Object> texts = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                texts.add(valueToString(item));
            }
            return texts;
        }
        return value.toString();
    }
}
