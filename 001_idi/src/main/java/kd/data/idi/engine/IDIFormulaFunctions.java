package kd.data.idi.engine;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.data.idi.engine.functions.ArrayDiffFunc;
import kd.data.idi.engine.functions.SumEntryFunc;

/**
 * IDI functions callable from rule scripts (registered before the platform's built-ins, so these
 * win on a name clash). A field path over entry rows, e.g. a_billObj.entry.amount, arrives as the
 * list of the rows' values; an indexed path as one value.
 */
public class IDIFormulaFunctions {

    /**
     * dateDiffUnit(start, end, unit): the whole units from start to end, negative when end is
     * earlier. unit: year, month, day, hour, minute, second (or 年, 月, 日/天, 时/小时, 分/分钟, 秒).
     */
    public Long dateDiffUnit(Object start, Object end, String unit) {
        if (start == null || end == null) {
            throw new IllegalArgumentException("dateDiffUnit: a date is null");
        }
        if (!(start instanceof Date) || !(end instanceof Date)) {
            throw new IllegalArgumentException("dateDiffUnit: the first two arguments must be dates");
        }
        // Both dates are read in the server's default time zone, and between() counts only whole
        // units. For example, 2023-01-01 to 2023-12-31 gives 0 years and 11 months.
        return toUnit(unit).between(toLocal((Date) start), toLocal((Date) end));
    }

    private static LocalDateTime toLocal(Date date) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    private static ChronoUnit toUnit(String unit) {
        // A null unit becomes "" and reaches the default branch, so it throws. Locale.ROOT makes
        // "YEAR" match whatever the server locale is.
        String u = unit == null ? "" : unit.trim().toLowerCase(Locale.ROOT);
        switch (u) {
            case "year": case "years": case "年":
                return ChronoUnit.YEARS;
            case "month": case "months": case "月":
                return ChronoUnit.MONTHS;
            case "day": case "days": case "日": case "天":
                return ChronoUnit.DAYS;
            case "hour": case "hours": case "时": case "小时":
                return ChronoUnit.HOURS;
            case "minute": case "minutes": case "分": case "分钟":
                return ChronoUnit.MINUTES;
            case "second": case "seconds": case "秒":
                return ChronoUnit.SECONDS;
            default:
                throw new IllegalArgumentException("dateDiffUnit: unknown unit " + unit);
        }
    }

    /**
     * arrayDiff(A, B): whether the non-empty values of A and B contain each other (0, blank text
     * and null are left out; both empty is true), as ArrayDiffFunc computes it.
     */
    public Boolean arrayDiff(Object left, Object right) {
        // Only Integer and Long zeros are dropped. A zero of any other number type, such as
        // BigDecimal, is kept and compared.
        Predicate<Object> kept = v -> v instanceof Integer ? (Integer) v != 0
            : v instanceof Long ? (Long) v != 0L : notBlank(v);
        List<Object> a = values(left).stream().filter(kept).collect(Collectors.toList());
        List<Object> b = values(right).stream().filter(kept).collect(Collectors.toList());
        if (a.isEmpty() != b.isEmpty()) {
            return false;
        }
        // The check runs in both directions, so every kept value of each side must appear in the
        // other.
        return !ArrayDiffFunc.ListHasDiffValue(a, b) && !ArrayDiffFunc.ListHasDiffValue(b, a);
    }

    /**
     * subset(A, B): whether every non-empty value of A is in B (Long 0, blank text and null are
     * left out; one side empty and the other not is false), as SubsetFunc computes it.
     */
    public Boolean subset(Object left, Object right) {
        // Unlike arrayDiff, only Long 0 is dropped here, so an Integer 0 stays and must be found
        // in B.
        Predicate<Object> kept = v -> v instanceof Long ? (Long) v != 0L : notBlank(v);
        List<Object> a = values(left).stream().filter(kept).collect(Collectors.toList());
        List<Object> b = values(right).stream().filter(kept).collect(Collectors.toList());
        if (a.isEmpty() != b.isEmpty()) {
            return false;
        }
        // This checks one direction only, so B may hold values that A lacks.
        return !ArrayDiffFunc.ListHasDiffValue(a, b);
    }

    /** sum_entry(values): the sum of the values, rounded half up to 2 decimals. */
    public BigDecimal sum_entry(Object values) {
        return SumEntryFunc.sumField(values(values), 2);
    }

    /** sum_entry(values, scale): the sum rounded half up to scale decimals (at most 10). */
    public BigDecimal sum_entry(Object values, Object scale) {
        // A Number is truncated, so 2.9 gives 2. Non-numeric text throws NumberFormatException.
        // Only the upper bound is capped: 12 gives 10, but a negative value passes through.
        int digits = scale instanceof Number ? ((Number) scale).intValue() : Integer.parseInt(String.valueOf(scale).trim());
        return SumEntryFunc.sumField(values(values), Math.min(digits, 10));
    }

    private static boolean notBlank(Object v) {
        // Only "" and a single space count as blank. Two spaces are kept as a value.
        return v instanceof String ? !"".equals(v) && !" ".equals(v) : v != null;
    }

    private static List<Object> values(Object value) {
        // A single value, null included, becomes a one-element list. The filters then drop it when
        // it counts as empty.
        return value instanceof Collection ? new ArrayList<>((Collection<?>) value) : new ArrayList<>(Collections.singletonList(value));
    }
}
