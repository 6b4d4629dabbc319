// Stand-in for the host platform: a query condition "property cp value" with further conditions
// joined by and/or (applied left to right); the in-memory store evaluates it against rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Tests a condition of property, operator and value against rows given through PathValues; a row
 * matches when any value its path yields matches, and a path with no values is tested as one null.
 * The and/or calls add conditions to this same filter and return it, and test folds them strictly
 * left to right with no precedence, so a.or(b).and(c) means (a or b) and c. Before comparing,
 * simple turns references into their pk and localized text into its text. compare then tries
 * booleans, numbers and dates in turn, and otherwise compares as text. The of method parses a
 * single "a op b" expression. Two literals fold to a constant filter, and a property on the right
 * gets the mirrored operator.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final List<String> OPERATORS = Arrays.asList("=", "!=", ">", ">=", "<", "<=", "in", "not in",
            "like", "not like", "is null", "is not null");
    private static final Pattern EXPRESSION = Pattern.compile("^\\s*(.+?)\\s*(>=|<=|!=|<>|=|>|<)\\s*(.+?)\\s*$");
    private static final Pattern NUMBER = Pattern.compile("^-?\\d+(\\.\\d+)?$");

    private final String property;
    private final String cp;
    private final Object value;
    private final Boolean constant;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = normalize(cp);
        this.value = value;
        this.constant = null;
    }

    private QFilter(boolean constant) {
        this.property = null;
        this.cp = null;
        this.value = constant;
        this.constant = constant;
    }

    /** A filter from a simple expression "a op b" (a property, a number, a 'text' or ?). */
    public static QFilter of(String expression, Object... params) {
        Matcher m = EXPRESSION.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        int[] next = {0};
        Object[] left = operand(m.group(1), params, next);
        String op = "<>".equals(m.group(2)) ? "!=" : m.group(2);
        Object[] right = operand(m.group(3), params, next);
        boolean leftProp = left[0] != null;
        boolean rightProp = right[0] != null;
        if (!leftProp && !rightProp) {
            return new QFilter(holds(op, compare(left[1], right[1])));
        }
        if (leftProp && !rightProp) {
            return new QFilter((String) left[0], op, right[1]);
        }
        if (!leftProp) {
            return new QFilter((String) right[0], mirror(op), left[1]);
        }
        throw new IllegalArgumentException("a property compared to a property is not supported: " + expression);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        return join(filter, true);
    }

    public QFilter and(String property, String cp, Object value) {
        return join(new QFilter(property, cp, value), true);
    }

    public QFilter or(QFilter filter) {
        return join(filter, false);
    }

    public QFilter or(String property, String cp, Object value) {
        return join(new QFilter(property, cp, value), false);
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public Object getValue() {
        return value;
    }

    private QFilter join(QFilter filter, boolean and) {
        if (filter != null) {
            nests.add(filter);
            nestIsAnd.add(and);
        }
        return this;
    }

    /** Stand-in only: the values a path has in one row (one per entry row the path runs through). */
    interface PathValues {
        List<Object> values(String path);
    }

    boolean test(PathValues row) {
        boolean result = constant != null ? constant : testSelf(row);
        for (int i = 0; i < nests.size(); i++) {
            if (nestIsAnd.get(i)) {
                result = result && nests.get(i).test(row);
            } else {
                result = result || nests.get(i).test(row);
            }
        }
        return result;
    }

    private boolean testSelf(PathValues row) {
        List<Object> values = row.values(property);
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        for (Object v : values) {
            if (matches(simple(v))) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "is null":
                return isNull(v);
            case "is not null":
                return !isNull(v);
            case "in":
            case "not in":
                if (v == null) {
                    return false;
                }
                boolean found = false;
                for (Object item : items(value)) {
                    if (item != null && compare(v, item) == 0) {
                        found = true;
                        break;
                    }
                }
                return "in".equals(cp) == found;
            case "like":
            case "not like":
                if (v == null || value == null) {
                    return false;
                }
                return like(String.valueOf(v), String.valueOf(simple(value))) == "like".equals(cp);
            default:
                if (value == null) {
                    return "=".equals(cp) ? isNull(v) : "!=".equals(cp) && !isNull(v);
                }
                return v != null && holds(cp, compare(v, value));
        }
    }

    private static boolean holds(String cp, int c) {
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare: " + cp);
        }
    }

    private static String mirror(String op) {
        switch (op) {
            case ">":
                return "<";
            case ">=":
                return "<=";
            case "<":
                return ">";
            case "<=":
                return ">=";
            default:
                return op;
        }
    }

    private static Object[] operand(String text, Object[] params, int[] next) {
        String t = text.trim();
        if ("?".equals(t)) {
            return new Object[] {null, params[next[0]++]};
        }
        if (t.length() >= 2 && t.startsWith("'") && t.endsWith("'")) {
            return new Object[] {null, t.substring(1, t.length() - 1)};
        }
        if (NUMBER.matcher(t).matches()) {
            return new Object[] {null, new BigDecimal(t)};
        }
        return new Object[] {t, null};
    }

    private static String normalize(String cp) {
        if (cp == null) {
            throw new IllegalArgumentException("compare operator is null");
        }
        String c = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        if ("<>".equals(c)) {
            c = "!=";
        } else if ("==".equals(c)) {
            c = "=";
        }
        if (!OPERATORS.contains(c)) {
            throw new IllegalArgumentException("unsupported compare operator: " + cp);
        }
        return c;
    }

    private static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                list.add(simple(o));
            }
        } else if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                list.add(simple(o));
            }
        } else if (value != null && value.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            list.add(simple(value));
        }
        return list;
    }

    private static boolean isNull(Object v) {
        return v == null || v instanceof String && ((String) v).trim().isEmpty();
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** A stored value as compared: a reference by its pk, a localized text by its text. */
    static Object simple(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /** Numbers numerically, dates as dates, booleans as booleans, anything else as text. */
    static int compare(Object a, Object b) {
        a = simple(a);
        b = simple(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            if (x != null && y != null) {
                return Boolean.compare(x, y);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = decimal(a);
            BigDecimal y = decimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static Boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return true;
        }
        if ("0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty()) {
            return false;
        }
        return null;
    }

    static BigDecimal decimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && NUMBER.matcher(((String) v).trim()).matches()) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (!(v instanceof String)) {
            return null;
        }
        String s = ((String) v).trim();
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd", "EEE MMM dd HH:mm:ss zzz yyyy"};
        for (String f : formats) {
            SimpleDateFormat format = new SimpleDateFormat(f, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (constant != null) {
            sb.append(constant ? "1 = 1" : "1 != 1");
        } else {
            sb.append(property).append(' ').append(cp);
            if (!cp.startsWith("is ")) {
                sb.append(' ').append(text(value));
            }
        }
        for (int i = 0; i < nests.size(); i++) {
            sb.insert(0, '(').append(nestIsAnd.get(i) ? ") AND (" : ") OR (").append(nests.get(i)).append(')');
        }
        return sb.toString();
    }

    private static String text(Object value) {
        if (value instanceof Collection || value instanceof Object[]) {
            return "(" + String.join(", ", items(value).stream().map(QFilter::text).toArray(String[]::new)) + ")";
        }
        Object v = simple(value);
        if (v instanceof String) {
            return "'" + v + "'";
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return String.valueOf(v);
    }
}
