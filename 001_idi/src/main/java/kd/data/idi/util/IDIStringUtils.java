package kd.data.idi.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String helpers: integer check, schema number lists and the script variable names of attachment
 * template fields. A template field is read in scripts as "template<id>_billObj.<field>" (a table
 * column as "template<id>_billObj.<table>.<column>"), the same shape as a bill field
 * "<entity>_billObj.<field>".
 */
public class IDIStringUtils {

    private static final Pattern INTEGER = Pattern.compile("^[-+]?\\d+$");

    /**
     * ASCII and full-width commas and semicolons all separate, so "A1，A2;;A3" gives [A1, A2, A3].
     */
    private static final Pattern SEPARATOR = Pattern.compile("[,，;；]");

    private static final String TEMPLATE_PREFIX = "template";

    private static final String BILL_OBJ = "_billObj.";

    private IDIStringUtils() {
        // do nothing
    }

    /**
     * True for an optionally signed whole number that fits in a long, e.g. "120" or "-3".
     */
    public static boolean isInteger(String str) {
        // The regex lets only digits with at most one sign reach parseLong. parseLong then rejects
        // values beyond the long range, e.g. "9223372036854775808".
        if (str == null || !INTEGER.matcher(str).matches()) {
            return false;
        }
        try {
            Long.parseLong(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Splits a list of schema numbers separated by commas or semicolons; blanks are dropped and
     * null gives an empty list.
     */
    public static List<String> strSplite(String str) {
        List<String> list = new ArrayList<>();
        if (str == null) {
            return list;
        }
        for (String part : SEPARATOR.split(str)) {
            String number = part.trim();
            if (!number.isEmpty()) {
                list.add(number);
            }
        }
        return list;
    }

    /**
     * The script object name of a template without the "_billObj" suffix, e.g. "template12".
     */
    public static String templatePrefixNoBillObj(String templateIdStr) {
        // The id text is used as it is, without trimming or checking.
        return TEMPLATE_PREFIX + templateIdStr;
    }

    /**
     * Prefix of every script variable of the template, e.g. "template12_billObj.".
     */
    public static String templatePrefix(Long templateId) {
        return templatePrefixNoBillObj(String.valueOf(templateId)) + BILL_OBJ;
    }

    /**
     * Script variable of a template field, e.g. template 12 and "amount" give
     * "template12_billObj.amount".
     */
    public static String buildTemplateField(Long templateId, String field) {
        // For a table column, field is "<table>.<column>", e.g. "template12_billObj.items.qty".
        return templatePrefix(templateId) + field;
    }
}
