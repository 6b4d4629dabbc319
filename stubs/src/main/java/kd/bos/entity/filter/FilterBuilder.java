// Stand-in for the host platform: turns the rows of a filter grid (field, compare type, values,
// brackets, and/or) into a QFilter over the entity and a readable filter text.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final boolean fieldCompare;
    private final FilterObject filterObject = new FilterObject();
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this(entityType, condition, false, null);
    }

    /** fieldCompare: rows comparing two fields (FIELDEQUAL) only go into the text. */
    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean fieldCompare,
            List<FilterField> compareFields) {
        this.entityType = entityType;
        this.condition = condition;
        this.fieldCompare = fieldCompare;
        filterObject.addCompareFileds(compareFields);
    }

    /** The services are not consulted: dates are today's, the organization the request's. */
    public void setTimeService(ITimeService timeService) {
    }

    public void setUserService(IUserService userService) {
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /** Builds the filter; with skipInvalidRows a row that cannot be built is left out, else it throws. */
    public void buildFilter(boolean skipInvalidRows) {
        List<Object> tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            for (int k = 0; k < row.getLeftBracket().length(); k++) {
                tokens.add("(");
            }
            Part part;
            try {
                part = build(row);
            } catch (RuntimeException e) {
                if (!skipInvalidRows) {
                    throw e;
                }
                part = new Part(null, "");
            }
            tokens.add(part);
            for (int k = 0; k < row.getRightBracket().length(); k++) {
                tokens.add(")");
            }
            if (i < rows.size() - 1) {
                tokens.add("1".equals(row.getLogic()) ? "OR" : "AND");
            }
        }
        if (tokens.isEmpty()) {
            qFilter = null;
            filterObject.setFilter("");
            return;
        }
        int[] pos = {0};
        Part result = expression(tokens, pos);
        if (pos[0] != tokens.size()) {
            throw new KDBizException("the brackets of the filter do not match");
        }
        qFilter = result.filter;
        filterObject.setFilter(result.text);
    }

    /** A part of the filter: its query condition (null when none) and its text. */
    private static final class Part {
        private final QFilter filter;
        private final String text;

        private Part(QFilter filter, String text) {
            this.filter = filter;
            this.text = text;
        }
    }

    private Part expression(List<Object> tokens, int[] pos) {
        Part left = term(tokens, pos);
        while (pos[0] < tokens.size() && "OR".equals(tokens.get(pos[0]))) {
            pos[0]++;
            left = join(left, term(tokens, pos), "OR");
        }
        return left;
    }

    private Part term(List<Object> tokens, int[] pos) {
        Part left = factor(tokens, pos);
        while (pos[0] < tokens.size() && "AND".equals(tokens.get(pos[0]))) {
            pos[0]++;
            left = join(left, factor(tokens, pos), "AND");
        }
        return left;
    }

    private Part factor(List<Object> tokens, int[] pos) {
        if (pos[0] >= tokens.size()) {
            throw new KDBizException("the filter is incomplete");
        }
        Object token = tokens.get(pos[0]++);
        if ("(".equals(token)) {
            Part inner = expression(tokens, pos);
            if (pos[0] >= tokens.size() || !")".equals(tokens.get(pos[0]))) {
                throw new KDBizException("the brackets of the filter do not match");
            }
            pos[0]++;
            return new Part(inner.filter, "(" + inner.text + ")");
        }
        if (token instanceof Part) {
            return (Part) token;
        }
        throw new KDBizException("the brackets of the filter do not match");
    }

    private static Part join(Part left, Part right, String logic) {
        QFilter filter;
        if (left.filter == null) {
            filter = right.filter;
        } else if (right.filter == null) {
            filter = left.filter;
        } else {
            filter = "OR".equals(logic) ? left.filter.or(right.filter) : left.filter.and(right.filter);
        }
        String text = left.text.isEmpty() ? right.text
                : right.text.isEmpty() ? left.text : left.text + " " + logic + " " + right.text;
        return new Part(filter, text);
    }

    private Part build(SimpleFilterRow row) {
        String field = row.getFieldName();
        String type = row.getCompareType();
        CompareTypeEnum compare = CompareTypeEnum.getById(type);
        if (field == null || compare == null) {
            throw new KDBizException("unsupported filter row: " + field + " " + type
                    + (entityType == null ? "" : " (" + entityType.getName() + ")"));
        }
        List<Object> values = new ArrayList<>();
        for (FilterValue fv : row.getValue()) {
            if (fv != null && fv.getValue() != null) {
                values.add(fv.getValue());
            }
        }
        Object first = values.isEmpty() ? null : values.get(0);
        String caption = caption(field);
        switch (compare) {
            case EQUAL:
                return compare(field, caption, "=", first);
            case NOTEQUAL:
                return compare(field, caption, "!=", first);
            case ORGEQUAL:
                return compare(field, caption, "=", first != null ? first : RequestContext.get().getOrgId());
            case ORGNOTEQUAL:
                return compare(field, caption, "!=", first != null ? first : RequestContext.get().getOrgId());
            case CHECKBOXEQUAL:
                return compare(field, caption, "=", first != null ? first : Boolean.TRUE);
            case CHECKBOXNOTEQUAL:
                return first != null ? compare(field, caption, "!=", first) : compare(field, caption, "=", Boolean.FALSE);
            case GREATER:
                return compare(field, caption, ">", first);
            case GREATEROREQUAL:
                return compare(field, caption, ">=", first);
            case LESS:
                return compare(field, caption, "<", first);
            case LESSOREQUAL:
                return compare(field, caption, "<=", first);
            case LIKE:
                return new Part(new QFilter(field, "like", "%" + (first == null ? "" : first) + "%"),
                        caption + " like '" + (first == null ? "" : first) + "'");
            case IN:
                return new Part(new QFilter(field, "in", values), caption + " in " + values);
            case ISNULL:
                return new Part(new QFilter(field, "is null", null), caption + " is null");
            case ISNOTNULL:
                return new Part(new QFilter(field, "is not null", null), caption + " is not null");
            case BETWEEN:
                if (values.size() < 2) {
                    throw new KDBizException("a between filter needs two values: " + field);
                }
                return new Part(new QFilter(field, ">=", values.get(0)).and(field, "<=", values.get(1)),
                        caption + " between '" + values.get(0) + "' and '" + values.get(1) + "'");
            case TODAY:
                return day(field, caption, 0, "today");
            case YESTERDAY:
                return day(field, caption, -1, "yesterday");
            case FIELDEQUAL:
                String other = first == null ? "" : first.toString();
                if (!fieldCompare) {
                    throw new KDBizException("a field compare row needs the compared bill's value first: " + field);
                }
                return new Part(null, caption + " = " + caption(other));
            default:
                throw new KDBizException("unsupported compare type: " + type);
        }
    }

    private static Part compare(String field, String caption, String cp, Object value) {
        if (value == null) {
            String nullCp = "=".equals(cp) ? "is null" : "is not null";
            return new Part(new QFilter(field, nullCp, null), caption + " " + nullCp);
        }
        return new Part(new QFilter(field, cp, value), caption + " " + cp + " '" + value + "'");
    }

    private static Part day(String field, String caption, int offset, String name) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, offset);
        Date begin = c.getTime();
        c.add(Calendar.DATE, 1);
        return new Part(new QFilter(field, ">=", begin).and(field, "<", c.getTime()), caption + " = " + name);
    }

    private String caption(String field) {
        for (FilterField f : filterObject.getCompareFields()) {
            if (field.equals(f.getFieldName()) || field.equals(f.getFullFieldName())) {
                return f.getCaption().toString();
            }
        }
        return field;
    }
}
