/*
 * Loads bills and the bills linked to them upstream or downstream, reads values out of a bill by
 * dotted property path, rewrites filter rows into concrete conditions, and formats amounts. Path
 * reading goes through resolve, which names the path with fullName and then runs a Walk over the
 * object graph; Walk gathers one Leaf per value reached, and resolve turns those leaves into a
 * single value, a list or a row-keyed map, converting each with convert. Paths are cut by
 * splitPath and parsed by segName and segIndex, and the same parsing feeds buildSelectors,
 * getLastProp, trimEntry and getFullName. Every method is static, the static fields are constants,
 * and each Walk lives for one call only.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.util.IDIDateUtils;

/**
 * 执行器公共方法：单据加载、上下游单据查询、按属性路径取值及显示名、过滤行预处理、金额格式化。
 * <p>
 * A property path is dotted from the bill, e.g. "billno", "org.name", "entry.amount",
 * "entry.subentry.qty" or "mulbd.fbasedataid.name". A segment may carry a row index such as
 * "entry[0]". Values read through an entry come back as a list with one value per entry row.
 */
public class ExecutorHelper {

    /** 上下游关系记录实体：每行一条 源单 -> 目标单 的关联 */
    private static final String BILL_TRACKER = "botp_billtracker";
    /**
     * Compared with a basedata's base entity id, or with a referenced type's name, to mark a field
     * as a user field.
     */
    private static final String USER_ENTITY = "bos_user";
    /** 多选基础资料行上指向基础资料的属性 */
    private static final String MUL_BASEDATA_REF = "fbasedataid";
    /**
     * Always the first load selector, and also a path segment that reads the current object's
     * primary key.
     */
    private static final String ID = "id";
    /**
     * The reluctant first group stops at the first '[' and the greedy second group runs to the
     * last ']', so "entry[0]" gives "entry" and "0", and an index holding brackets of its own
     * stays whole.
     */
    private static final Pattern INDEX_PATTERN = Pattern.compile("^(.*?)\\[(.*)\\]$");
    /**
     * Group 1 is a signed count or H and group 2 the unit; "IDI_BETWEEN_-3M" gives -3 and M, and
     * "IDI_BETWEEN_HY" gives H and Y.
     */
    private static final Pattern RELATIVE_DATE = Pattern.compile("^IDI_BETWEEN_(-?[0-9]+|H)([MWYC])$");

    private ExecutorHelper() {
    }

    public static DynamicObject getSelfBill(SchemaContext context) {
        return context == null ? null : context.getSelfBill();
    }

    /**
     * 按需要的属性加载单据，单据不存在时返回 null。
     */
    public static DynamicObject loadObject(Object pk, String entity, Set<String> props) {
        // A null key or an empty entity returns null without a query.
        if (pk == null || StringUtils.isEmpty(entity)) {
            return null;
        }
        // Only the selectors built from props are loaded, so a path left out of props reads as
        // absent on the returned bill.
        return BusinessDataServiceHelper.loadSingle(pk, entity, buildSelectors(props));
    }

    /**
     * 批量加载单据，结果按 pks 的顺序排列；空主键（如末尾未填满的位置）与不存在的单据被跳过。
     */
    public static DynamicObject[] loadObjects(Object[] pks, String entity, Set<String> props) {
        // Null keys are dropped first so the IN filter carries only real ids.
        List<Object> ids = new ArrayList<>(pks == null ? 0 : pks.length);
        if (pks != null) {
            for (Object pk : pks) {
                if (pk != null) {
                    ids.add(pk);
                }
            }
        }
        // Nothing to load gives an empty array, never null.
        if (ids.isEmpty() || StringUtils.isEmpty(entity)) {
            return new DynamicObject[0];
        }
        DynamicObject[] loaded = BusinessDataServiceHelper.load(entity, buildSelectors(props),
                new QFilter[] {new QFilter(ID, "in", ids)});
        // Keys are String.valueOf of the primary key, so a Long 5 in pks and any other number type
        // with value 5 meet under "5".
        Map<String, DynamicObject> byPk = new HashMap<>(ids.size());
        if (loaded != null) {
            for (DynamicObject obj : loaded) {
                byPk.put(String.valueOf(obj.getPkValue()), obj);
            }
        }
        List<DynamicObject> ordered = new ArrayList<>(ids.size());
        for (Object id : ids) {
            // remove rather than get: a key listed twice yields its bill once. For pks {3, null,
            // 1, 3} with both bills present the result is [bill 3, bill 1].
            DynamicObject obj = byPk.remove(String.valueOf(id));
            if (obj != null) {
                ordered.add(obj);
            }
        }
        return ordered.toArray(new DynamicObject[0]);
    }

    /**
     * Result order follows the set's iteration order; a null or empty set returns an empty list
     * without a query.
     */
    public static List<DynamicObject> getBillBatch(String entity, Set<Long> ids, Set<String> selectors) {
        List<DynamicObject> bills = new ArrayList<>();
        if (ids != null && !ids.isEmpty()) {
            Collections.addAll(bills, loadObjects(ids.toArray(), entity, selectors));
        }
        return bills;
    }

    /**
     * 上游单据：逐级向上查找关联记录，最近的一级在前。key 为单据实体，value 为单据 id。
     */
    public static Map<String, HashSet<Long>> getLinkUpBills(Long billId, String entity) {
        return walkLinks(billId, entity, true);
    }

    /**
     * 下游单据：逐级向下查找关联记录，最近的一级在前。
     */
    public static Map<String, HashSet<Long>> loadLinkDownBillIds(Long billId, String entity) {
        return walkLinks(billId, entity, false);
    }

    /**
     * Breadth-first walk over tracker rows: each pass queries the bills found on the previous
     * pass, one query per entity, until a pass finds nothing new.
     */
    private static Map<String, HashSet<Long>> walkLinks(Long billId, String entity, boolean upstream) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        if (billId == null || StringUtils.isEmpty(entity)) {
            return result;
        }
        // Upstream reads rows whose target is the current bill and follows them to the source;
        // downstream reads rows whose source is the current bill and follows them to the target.
        String fromEntity = upstream ? "tbillentity" : "sbillentity";
        String fromId = upstream ? "tbillid" : "sbillid";
        String toEntity = upstream ? "sbillentity" : "tbillentity";
        String toId = upstream ? "sbillid" : "tbillid";
        // Keys are "entity#id"; the start bill is seeded here so it never shows up in its own
        // result.
        Set<String> visited = new HashSet<>();
        visited.add(entity + '#' + billId);
        Map<String, Set<Long>> level = new LinkedHashMap<>();
        level.put(entity, Collections.singleton(billId));
        // One query per entity and level; the visited set stops cycles.
        while (!level.isEmpty()) {
            Map<String, Set<Long>> next = new LinkedHashMap<>();
            for (Map.Entry<String, Set<Long>> entry : level.entrySet()) {
                QFilter[] filters = {new QFilter(fromEntity, "=", entry.getKey()),
                    new QFilter(fromId, "in", entry.getValue())};
                // Each tracker row names one linked bill; a row with an empty entity or a
                // non-numeric id is ignored.
                DynamicObjectCollection rows = QueryServiceHelper.query(BILL_TRACKER, toEntity + "," + toId, filters);
                if (rows == null) {
                    continue;
                }
                for (DynamicObject row : rows) {
                    String linkedEntity = row.getString(toEntity);
                    Object linkedIdObj = row.get(toId);
                    if (StringUtils.isEmpty(linkedEntity) || !(linkedIdObj instanceof Number)) {
                        continue;
                    }
                    Long linkedId = ((Number) linkedIdObj).longValue();
                    // A bill reached before, on this pass or an earlier one, is skipped, so A to B
                    // to A ends after B and a bill reached by two paths is listed once.
                    if (!visited.add(linkedEntity + '#' + linkedId)) {
                        continue;
                    }
                    // result is keyed by entity in first-seen order; an entity found on pass 1 and
                    // again on pass 3 keeps its pass-1 position and its set simply grows.
                    result.computeIfAbsent(linkedEntity, k -> new HashSet<>()).add(linkedId);
                    next.computeIfAbsent(linkedEntity, k -> new LinkedHashSet<>()).add(linkedId);
                }
            }
            // An empty next map ends the loop, which the visited set guarantees once the link
            // graph is exhausted.
            level = next;
        }
        return result;
    }

    /**
     * 按属性路径取值。withName 为 true 时值转为显示文本（基础资料取名称）；为 false 时取原值（基础资料为对象）。
     * 经过分录的路径返回按行排列的列表，子分录的值展开为一个列表。
     */
    public static ValueAndName getValueAndNameByName(DynamicObject obj, String path, boolean withName) {
        return resolve(obj, path, withName, false, false);
    }

    /**
     * subEntryAsMap 为 true 时，经过分录和子分录的路径返回 Map：key 为分录行号（从 0 开始），value 为该行下子分录的值。
     */
    public static ValueAndName getValueAndNameByName(DynamicObject obj, String path, boolean withName,
                                                     boolean subEntryAsMap) {
        return resolve(obj, path, withName, subEntryAsMap, false);
    }

    /**
     * 同 getValueAndNameByName，另按值的顺序给出所在分录行的 id；原值模式下基础资料取其主键。
     */
    public static ValueAndName alarmGetValueAndNameByName(DynamicObject obj, String path, boolean withName) {
        // resolve fills entryIds for every variant; the alarm flag changes only raw-mode
        // conversion, where basedata values become primary keys.
        return resolve(obj, path, withName, false, true);
    }

    /**
     * Discards the display name; a null obj or empty path gives null.
     */
    public static Object getValueByName(DynamicObject obj, String path, boolean withName) {
        return getValueAndNameByName(obj, path, withName).getValue();
    }

    /**
     * 路径上最后经过的基础资料对象的主键，如 "org.name" 或 "entry.org" 得到组织 id；分录取第一行。
     */
    public static Object getParentObjectIdByName(DynamicObject obj, String path) {
        if (obj == null || StringUtils.isEmpty(path)) {
            return null;
        }
        DynamicObject cur = obj;
        DynamicObject lastRef = null;
        // For "org.name" org sets lastRef and name, a plain field, ends the loop, giving org's id;
        // for "entry.org" the entry steps to its first row and org then sets lastRef.
        for (String seg : splitPath(path)) {
            String name = segName(seg);
            DynamicProperty prop = cur.getDynamicObjectType().getProperty(name);
            // Tested before the collection branch, which would otherwise take a multi-select
            // basedata, as the check in trimEntry shows; the first row's referenced object becomes
            // both the cursor and lastRef.
            if (prop instanceof MulBasedataProp) {
                DynamicObject first = firstOf(cur.get(name));
                cur = first == null ? null : asObject(first.get(MUL_BASEDATA_REF));
                lastRef = cur;
            } else if (prop instanceof DynamicCollectionProperty) {
                // An entry row is not a reference, so lastRef keeps the last basedata seen before
                // it.
                cur = firstOf(cur.getDynamicObjectCollection(name));
            } else if (prop instanceof DynamicComplexProperty) {
                cur = asObject(cur.get(name));
                lastRef = cur;
            } else {
                break;
            }
            // An empty entry or an unset reference stops here, and the id of the last reference
            // reached before it is returned.
            if (cur == null) {
                break;
            }
        }
        return lastRef == null ? null : lastRef.getPkValue();
    }

    /**
     * 路径最后一段的属性，找不到时为 null。
     */
    public static DynamicProperty getLastProp(DynamicObjectType type, String path) {
        if (type == null || StringUtils.isEmpty(path)) {
            return null;
        }
        DynamicObjectType cur = type;
        DynamicProperty prop = null;
        // Each segment is looked up on the type reached by the previous one; once a plain field is
        // reached nextType gives null, so "billno.x" returns null.
        for (String seg : splitPath(path)) {
            if (cur == null) {
                return null;
            }
            String name = segName(seg);
            prop = cur.getProperty(name);
            if (prop == null && cur.getProperty(MUL_BASEDATA_REF) != null) {
                // "mulbd.name" reads through the hidden basedata reference of the row
                cur = nextType(cur.getProperty(MUL_BASEDATA_REF));
                prop = cur == null ? null : cur.getProperty(name);
            }
            if (prop == null) {
                return null;
            }
            cur = nextType(prop);
        }
        return prop;
    }

    /**
     * 路径上各属性显示名以 "." 连接，如 "分录.客户.名称"。
     */
    public static String getFullName(MainEntityType type, String path) {
        return fullName(type, path);
    }

    /**
     * 实体中所有多选基础资料属性的标识。
     */
    public static Set<String> getMulBaseDataEntity(String entity) {
        // Empty when the entity is empty or its metadata lookup returns null.
        Set<String> result = new LinkedHashSet<>();
        MainEntityType type = StringUtils.isEmpty(entity) ? null : EntityMetadataCache.getDataEntityType(entity);
        if (type == null || type.getAllFields() == null) {
            return result;
        }
        for (IDataEntityProperty prop : type.getAllFields().values()) {
            if (prop instanceof MulBasedataProp) {
                result.add(prop.getName());
            }
        }
        return result;
    }

    /**
     * 把查询字段（如 "entry.amount"、"customer.name"）转为实体的属性标识集合（"entry"、"amount"、"customer"），
     * 供按属性裁剪实体类型使用。
     */
    public static Collection<String> trimEntry(String entity, Set<String> fields) {
        Set<String> result = new LinkedHashSet<>();
        if (fields == null) {
            return result;
        }
        MainEntityType mainType = StringUtils.isEmpty(entity) ? null : EntityMetadataCache.getDataEntityType(entity);
        for (String field : fields) {
            if (StringUtils.isEmpty(field)) {
                continue;
            }
            DynamicObjectType cur = mainType;
            // With no metadata cur is null, so only the first segment of each field is added:
            // "foo.bar" then gives just "foo".
            for (String seg : splitPath(field.trim())) {
                String name = segName(seg);
                DynamicProperty prop = cur == null ? null : cur.getProperty(name);
                // A segment is added even when the entity has no such property.
                result.add(name);
                // Only entries are walked into; a basedata or plain field ends the path.
                if (prop instanceof DynamicCollectionProperty && !(prop instanceof MulBasedataProp)) {
                    cur = ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType();
                } else {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 把字段相等（FIELDEQUAL）条件改写为与源单字段值的比较：过滤行的值为源单字段名。
     * 源单值为列表时改为 IN，为空时改为 ISNULL。
     *
     * @return 行是否作为值条件保留（没有配置源单字段时为 false）
     */
    public static boolean parseFieldEqualCondition(SimpleFilterRow filterRow, DynamicObject srcBill) {
        List<?> values = filterRow.getValue();
        // Anything but a FilterValue in the first slot, or no value at all, leaves the row
        // untouched and reports false.
        if (values == null || values.isEmpty() || !(values.get(0) instanceof FilterValue)) {
            return false;
        }
        Object srcField = ((FilterValue) values.get(0)).getValue();
        if (srcField == null || StringUtils.isEmpty(srcField.toString())) {
            return false;
        }
        // Raw mode, so basedata arrive as objects and filterText turns them into primary keys.
        Object value = getValueByName(srcBill, srcField.toString(), false);
        DateFormat dateTimeFormat = KDDateFormatUtils.getDateTimeFormat();
        List<FilterValue> fvList = new ArrayList<>();
        // A list source, such as entry values, becomes IN; for [basedata 10, null, basedata 12]
        // the values are "10" and "12", and a list with no usable item becomes ISNULL with an
        // empty value list.
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                String text = filterText(item, dateTimeFormat);
                if (text != null) {
                    fvList.add(newFilterValue(text));
                }
            }
            filterRow.setCompareType(fvList.isEmpty() ? CompareTypeEnum.ISNULL.getId() : CompareTypeEnum.IN.getId());
        } else {
            String text = filterText(value, dateTimeFormat);
            if (text == null) {
                filterRow.setCompareType(CompareTypeEnum.ISNULL.getId());
            } else {
                filterRow.setCompareType(CompareTypeEnum.EQUAL.getId());
                fvList.add(newFilterValue(text));
            }
        }
        // The row is changed in place; the caller's row object is the one that now holds the new
        // compare type and values.
        filterRow.setValue(fvList);
        return true;
    }

    /**
     * 把相对日期比较（IDI_BETWEEN_nM/W/Y、IDI_BETWEEN_HY、IDI_BETWEEN_0C、今天、昨天）改为具体日期。
     * 正数为此前一段时间到现在，负数为现在到此后一段时间，C 为本月。
     */
    public static void parseDateTimeCondition(SimpleFilterRow filterRow) {
        String compareType = filterRow.getCompareType();
        if (compareType == null) {
            return;
        }
        // Rows whose compare type matches neither the relative pattern nor today or yesterday are
        // left unchanged.
        DateFormat dateTimeFormat = KDDateFormatUtils.getDateTimeFormat();
        Matcher matcher = RELATIVE_DATE.matcher(compareType);
        if (matcher.matches()) {
            Date now = new Date();
            String count = matcher.group(1);
            String unit = matcher.group(2);
            int amount;
            // H is accepted only as a half year and becomes 6 months; "IDI_BETWEEN_HM" or
            // "IDI_BETWEEN_HC" throws the business exception.
            if ("H".equals(count)) {
                if (!"Y".equals(unit)) {
                    throw new KDBizException(ResManager.loadKDString("不支持的日期期间", "ExecutorHelper_0",
                        "data-idi-core", new Object[0]));
                }
                amount = 6;
                unit = "M";
            } else {
                // The pattern allows any number of digits, so a count past the int range makes
                // parseInt throw NumberFormatException.
                amount = Integer.parseInt(count);
            }
            Date begin;
            Date end;
            // For C the count is ignored: "IDI_BETWEEN_5C" gives the same current-month range as
            // "IDI_BETWEEN_0C".
            if ("C".equals(unit)) {
                begin = IDIDateUtils.getTheMonthStartTime(now);
                end = IDIDateUtils.getTheMonthEndTime(now);
            } else {
                // Shifting by -amount puts the other end of the range before now for a positive
                // count and after now for a negative one: "IDI_BETWEEN_3M" gives now minus 3
                // months to now, "IDI_BETWEEN_-2W" gives now to now plus 2 weeks, and a zero count
                // gives now to now.
                Date other = shift(now, unit, -amount);
                begin = amount >= 0 ? other : now;
                end = amount >= 0 ? now : other;
            }
            // The row becomes BETWEEN with exactly two values, begin then end, both as date-time
            // text.
            filterRow.setCompareType(CompareTypeEnum.BETWEEN.getId());
            List<FilterValue> fvList = new ArrayList<>(2);
            fvList.add(newFilterValue(dateTimeFormat.format(begin)));
            fvList.add(newFilterValue(dateTimeFormat.format(end)));
            filterRow.setValue(fvList);
        } else if (CompareTypeEnum.TODAY.getId().equals(compareType)
            || CompareTypeEnum.YESTERDAY.getId().equals(compareType)) {
            // Today or yesterday becomes EQUAL on one formatted date.
            Date date = CompareTypeEnum.TODAY.getId().equals(compareType) ? KDDateUtils.today()
                : KDDateUtils.addDays(KDDateUtils.today(), -1);
            filterRow.setCompareType(CompareTypeEnum.EQUAL.getId());
            filterRow.setValue(Collections.singletonList(newFilterValue(dateTimeFormat.format(date))));
        }
    }

    /**
     * 金额文本：千分位，两位小数。
     */
    public static String currencyToString(Number value) {
        // A null amount gives the empty string; otherwise 1234.5 gives "1,234.50" and -0.005
        // rounds half up to "-0.01".
        if (value == null) {
            return "";
        }
        return formatAmount(toDecimal(value), null, 2);
    }

    /**
     * 金额文本：币别符号 + 千分位 + 指定精度。未给符号时取币别对象的 sign。
     */
    public static String currencyToString(SchemaContext context, BigDecimal value, Object currency, String sign,
                                          int precision) {
        if (value == null) {
            return "";
        }
        // An explicit sign, even an empty one, wins; only a null sign falls back to the currency
        // object's sign field, and only when that type has one.
        String currencySign = sign;
        if (currencySign == null && currency instanceof DynamicObject) {
            DynamicObject currencyObj = (DynamicObject) currency;
            if (currencyObj.getDynamicObjectType().getProperty("sign") != null) {
                currencySign = currencyObj.getString("sign");
            }
        }
        // A negative precision is clamped to 0, so no decimal part is printed.
        return formatAmount(value, currencySign, Math.max(0, precision));
    }

    /**
     * Precision 3 builds the pattern "#,##0.000"; the absolute value is formatted and the minus
     * sign is put in front of the currency sign, so -1234.5 with "$" and precision 2 gives
     * "-$1,234.50".
     */
    private static String formatAmount(BigDecimal value, String sign, int precision) {
        StringBuilder pattern = new StringBuilder("#,##0");
        if (precision > 0) {
            pattern.append('.');
            for (int i = 0; i < precision; i++) {
                pattern.append('0');
            }
        }
        DecimalFormat format = new DecimalFormat(pattern.toString());
        format.setRoundingMode(RoundingMode.HALF_UP);
        String text = format.format(value.abs());
        String prefix = sign == null ? "" : sign;
        return value.signum() < 0 ? "-" + prefix + text : prefix + text;
    }

    /**
     * Goes through toString so a Double 0.1 becomes 0.1 rather than its binary expansion; a NaN or
     * infinite Double has no decimal form and makes the constructor throw NumberFormatException.
     */
    private static BigDecimal toDecimal(Number value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    // ------------------------------------------------------------------ value resolution

    private static ValueAndName resolve(DynamicObject obj, String path, boolean withName, boolean subEntryAsMap,
                                        boolean alarm) {
        // With a null obj or empty path every field stays unset, entryIds included, whereas the
        // other outcomes always set entryIds to a list.
        ValueAndName result = new ValueAndName();
        if (obj == null || StringUtils.isEmpty(path)) {
            return result;
        }
        List<String> segs = splitPath(path.trim());
        // The display name is built from the type alone, so it is present even when no value is
        // found.
        result.name = fullName(obj.getDynamicObjectType(), path.trim());
        Walk walk = new Walk();
        // Starts at segment 0 with top row -1, no entry row id and no enclosing user reference.
        walk.visitDepth(obj, segs, 0, -1, null, null, false, 0);
        result.user = walk.user;
        // No unindexed entry was crossed, so only the first leaf is read and entryIds is an empty
        // list.
        if (!walk.listMode) {
            Leaf leaf = walk.leaves.isEmpty() ? null : walk.leaves.get(0);
            result.value = leaf == null ? null : convert(leaf.value, withName, alarm, false);
            result.refValue = leaf == null ? null : leaf.ref;
            result.entryIds = new ArrayList<>(0);
            return result;
        }
        // refValue and entryIds run parallel to the leaves, so position i of the flat value list
        // belongs to entry row entryIds[i].
        List<Object> refs = new ArrayList<>(walk.leaves.size());
        List<Object> entryIds = new ArrayList<>(walk.leaves.size());
        for (Leaf leaf : walk.leaves) {
            refs.add(leaf.ref);
            entryIds.add(leaf.rowId);
        }
        result.refValue = refs;
        result.entryIds = entryIds;
        // maxDepth above 1 means two unindexed entry levels were crossed. For "entry.subentry.qty"
        // with row 0 holding qty 1 and 2 and row 1 holding 3 the map is {0: [1, 2], 1: [3]}; an
        // entry row with an empty sub-entry emits no leaf, so its index is missing from both
        // forms.
        if (subEntryAsMap && walk.maxDepth > 1) {
            Map<Integer, List<Object>> byRow = new LinkedHashMap<>();
            for (Leaf leaf : walk.leaves) {
                byRow.computeIfAbsent(leaf.topRow, k -> new ArrayList<>())
                    .add(convert(leaf.value, withName, alarm, true));
            }
            result.value = byRow;
        } else {
            List<Object> values = new ArrayList<>(walk.leaves.size());
            for (Leaf leaf : walk.leaves) {
                values.add(convert(leaf.value, withName, alarm, true));
            }
            result.value = values;
        }
        return result;
    }

    /**
     * One reached value: value is the raw value, ref the user primary key or keys when the path is
     * a user field, rowId the primary key of the innermost entry row, and topRow the index of the
     * top-level entry row, or -1 outside any entry.
     */
    private static final class Leaf {
        private Object value;
        private Object ref;
        private Object rowId;
        private int topRow;
    }

    /**
     * Walks a path and collects one leaf per reached value. Entries fan out into rows; a
     * multi-select basedata stays one leaf whose value is the list of its referenced objects.
     */
    private static final class Walk {
        /**
         * Leaves in the order reached, which for entries is row order.
         */
        private final List<Leaf> leaves = new ArrayList<>();
        /**
         * Set once any unindexed entry is crossed, even one with no rows, which then gives an
         * empty list rather than null.
         */
        private boolean listMode;
        private boolean user;
        /**
         * Number of nested unindexed entry levels crossed, used by resolve to pick the map form.
         */
        private int maxDepth;

        /**
         * userObj and userPath carry the enclosing reference and whether it is a user field, so a
         * plain field under it can report that user's primary key; depth counts unindexed entry
         * levels above the current object.
         */
        private void visitDepth(DynamicObject cur, List<String> segs, int index, int topRow, Object rowId,
                                DynamicObject userObj, boolean userPath, int depth) {
            String seg = segs.get(index);
            String name = segName(seg);
            Integer rowIndex = segIndex(seg);
            boolean last = index == segs.size() - 1;
            DynamicObjectType type = cur.getDynamicObjectType();
            DynamicProperty prop = type.getProperty(name);
            // A segment the type lacks is tried as a pseudo-property: "id" yields the current
            // primary key, "org_id" the primary key of the reference org, and on an object with an
            // fbasedataid property the same segment is retried on the object it references. Each
            // pseudo-property yields a value only as the last segment; otherwise the leaf is null.
            if (prop == null) {
                if (ID.equals(name)) {
                    emit(last ? cur.getPkValue() : null, userPath ? pk(userObj) : null, rowId, topRow);
                } else if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3))
                    instanceof DynamicComplexProperty) {
                    DynamicObject ref = asObject(cur.get(name.substring(0, name.length() - 3)));
                    emit(last ? pk(ref) : null, null, rowId, topRow);
                } else if (type.getProperty(MUL_BASEDATA_REF) != null) {
                    DynamicObject ref = asObject(cur.get(MUL_BASEDATA_REF));
                    if (ref == null) {
                        emit(null, null, rowId, topRow);
                    } else {
                        visitDepth(ref, segs, index, topRow, rowId, userObj, userPath, depth);
                    }
                } else {
                    emit(null, null, rowId, topRow);
                }
                return;
            }
            // Tested before the entry branch, which would otherwise take a multi-select basedata.
            if (prop instanceof MulBasedataProp) {
                visitMulBasedata(cur, (MulBasedataProp) prop, segs, index, topRow, rowId);
                return;
            }
            if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = cur.getDynamicObjectCollection(name);
                // segIndex gives an index only for digits, so "entry[_rel_.getIndex()]" falls
                // through and fans out over every row like an unindexed entry.
                if (rowIndex != null) {
                    // An explicit row index reads that single row.
                    DynamicObject row = rows != null && rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
                    // An index out of range gives one null leaf carrying the parent's row id, and
                    // listMode stays unset, so "entry[5].amount" on a three-row entry reads as a
                    // single null.
                    if (row == null || last) {
                        emit(row, null, row == null ? rowId : row.getPkValue(), topRow);
                    } else {
                        visitDepth(row, segs, index + 1, topRow, row.getPkValue(), null, false, depth);
                    }
                    return;
                }
                listMode = true;
                maxDepth = Math.max(maxDepth, depth + 1);
                if (rows == null) {
                    return;
                }
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    // Only the outermost entry numbers topRow; sub-entry leaves inherit their
                    // parent row's index.
                    int rowTop = depth == 0 ? i : topRow;
                    if (last) {
                        emit(row, null, row.getPkValue(), rowTop);
                    } else {
                        // The row's primary key becomes the row id for everything below it, and
                        // the user context is cleared at the entry boundary.
                        visitDepth(row, segs, index + 1, rowTop, row.getPkValue(), null, false, depth + 1);
                    }
                }
                return;
            }
            if (prop instanceof DynamicComplexProperty) {
                // A user reference marks the result as user even when the reference is unset.
                boolean isUserProp = isUserProp(prop);
                DynamicObject ref = asObject(cur.get(name));
                if (last) {
                    user |= isUserProp;
                    emit(ref, isUserProp ? pk(ref) : null, rowId, topRow);
                } else if (ref == null) {
                    user |= isUserProp;
                    emit(null, null, rowId, topRow);
                } else {
                    // "creator.name" recurses into the creator object with that object as userObj,
                    // so the name leaf carries the creator's primary key as its ref.
                    visitDepth(ref, segs, index + 1, topRow, rowId, ref, isUserProp, depth);
                }
                return;
            }
            if (last) {
                user |= userPath;
                emit(cur.get(name), userPath ? pk(userObj) : null, rowId, topRow);
            } else {
                // A plain field cannot be walked into, so "billno.x" gives a null leaf.
                emit(null, null, rowId, topRow);
            }
        }

        /**
         * Collects the whole multi-select into one leaf whose value is a list: the referenced
         * objects when the path ends here, otherwise the values read from each of them.
         */
        private void visitMulBasedata(DynamicObject cur, MulBasedataProp prop, List<String> segs, int index,
                                      int topRow, Object rowId) {
            Object rowsObj = cur.get(prop.getName());
            List<Object> values = new ArrayList<>();
            List<Object> refs = new ArrayList<>();
            boolean isUserProp = isUserProp(prop);
            if (rowsObj instanceof Collection) {
                for (Object rowObj : (Collection<?>) rowsObj) {
                    if (!(rowObj instanceof DynamicObject)) {
                        continue;
                    }
                    DynamicObject row = (DynamicObject) rowObj;
                    DynamicObject ref = asObject(row.get(MUL_BASEDATA_REF));
                    int next = index + 1;
                    // An explicit "fbasedataid" segment is skipped, so "mulbd.fbasedataid.name"
                    // and "mulbd.name" read the same names.
                    if (next < segs.size() && MUL_BASEDATA_REF.equals(segName(segs.get(next)))) {
                        next++;
                    }
                    // A row with no referenced object adds null when the path ends here but adds
                    // nothing when more segments follow, so the two lists can differ in length
                    // from the row count.
                    if (next >= segs.size()) {
                        values.add(ref);
                        refs.add(pk(ref));
                    } else if (ref != null) {
                        // A fresh Walk keeps entry rows and list mode inside the basedata from
                        // leaking into the outer result; all its leaves are flattened into this
                        // one list.
                        Walk inner = new Walk();
                        inner.visitDepth(ref, segs, next, topRow, rowId, ref, isUserProp, 0);
                        for (Leaf leaf : inner.leaves) {
                            values.add(leaf.value);
                            refs.add(pk(ref));
                        }
                    }
                }
            }
            user |= isUserProp;
            // refs is gathered for every multi-select but kept only for a user field.
            emit(values, isUserProp ? refs : null, rowId, topRow);
        }

        private void emit(Object value, Object ref, Object rowId, int topRow) {
            Leaf leaf = new Leaf();
            leaf.value = value;
            leaf.ref = ref;
            leaf.rowId = rowId;
            leaf.topRow = topRow;
            leaves.add(leaf);
        }
    }

    /**
     * Display mode turns every value into text; raw mode keeps it, except that the alarm variant
     * reads basedata as its primary key so the value can go into a filter.
     */
    private static Object convert(Object value, boolean withName, boolean alarm, boolean inList) {
        // In display mode a null inside a list becomes "" so positions still line up with
        // entryIds, while a single null stays null. In alarm raw mode a basedata becomes its
        // primary key and a multi-select list becomes a list of primary keys.
        if (withName) {
            String text = displayText(value);
            return text == null && inList ? "" : text;
        }
        if (alarm) {
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).getPkValue();
            }
            if (value instanceof List) {
                List<Object> pks = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    pks.add(item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item);
                }
                return pks;
            }
        }
        return value;
    }

    private static String displayText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return basedataName((DynamicObject) value);
        }
        // Items are joined with commas, skipping empty ones: [A, null, B] gives "A,B", and an
        // empty collection gives "".
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object item : (Collection<?>) value) {
                String text = displayText(item);
                if (StringUtils.isNotEmpty(text)) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(text);
                }
            }
            return sb.toString();
        }
        if (value instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) value).getLocaleValue();
        }
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            // A time of exactly midnight is shown with the date format only; any other time uses
            // the date-time format.
            boolean dateOnly = calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
                && calendar.get(Calendar.SECOND) == 0;
            DateFormat format = dateOnly ? KDDateFormatUtils.getDateFormat() : KDDateFormatUtils.getDateTimeFormat();
            return format.format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // toPlainString keeps a scaled value such as 1E+3 as "1000" rather than exponent
            // notation.
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    private static String basedataName(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        // Name first, then number, then the primary key as a last resort, so a basedata always
        // shows some text.
        for (String key : new String[] {"name", "number"}) {
            if (type.getProperty(key) != null) {
                String text = displayText(obj.get(key));
                if (StringUtils.isNotEmpty(text)) {
                    return text;
                }
            }
        }
        return String.valueOf(obj.getPkValue());
    }

    /**
     * Basedata become primary keys and dates date-time text; empty text is returned as null so
     * callers drop it.
     */
    private static String filterText(Object value, DateFormat dateTimeFormat) {
        if (value == null) {
            return null;
        }
        String text;
        if (value instanceof DynamicObject) {
            text = String.valueOf(((DynamicObject) value).getPkValue());
        } else if (value instanceof Date) {
            text = dateTimeFormat.format((Date) value);
        } else if (value instanceof OrmLocaleValue) {
            text = ((OrmLocaleValue) value).getLocaleValue();
        } else if (value instanceof BigDecimal) {
            text = ((BigDecimal) value).toPlainString();
        } else {
            text = value.toString();
        }
        return StringUtils.isEmpty(text) ? null : text;
    }

    private static FilterValue newFilterValue(String text) {
        FilterValue filterValue = new FilterValue();
        filterValue.setValue(text);
        return filterValue;
    }

    /**
     * Any unit other than M, W or Y is treated as days.
     */
    private static Date shift(Date date, String unit, int amount) {
        switch (unit) {
            case "M":
                return KDDateUtils.addMonths(date, amount);
            case "W":
                return KDDateUtils.addWeeks(date, amount);
            case "Y":
                return KDDateUtils.addYears(date, amount);
            default:
                return KDDateUtils.addDays(date, amount);
        }
    }

    /**
     * Unknown segments keep their raw name and make cur null, so the rest of the path also shows
     * raw names.
     */
    private static String fullName(DynamicObjectType type, String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        DynamicObjectType cur = type;
        for (String seg : splitPath(path)) {
            String name = segName(seg);
            // "fbasedataid" adds no name of its own, it only moves to the referenced type, so
            // "mulbd.fbasedataid.name" shows two names.
            if (MUL_BASEDATA_REF.equals(name)) {
                cur = cur == null || cur.getProperty(name) == null ? cur : nextType(cur.getProperty(name));
                continue;
            }
            DynamicProperty prop = cur == null ? null : cur.getProperty(name);
            if (prop == null && cur != null && cur.getProperty(MUL_BASEDATA_REF) != null) {
                DynamicObjectType refType = nextType(cur.getProperty(MUL_BASEDATA_REF));
                prop = refType == null ? null : refType.getProperty(name);
            }
            String text = name;
            if (prop != null && prop.getDisplayName() != null
                && StringUtils.isNotEmpty(prop.getDisplayName().toString())) {
                text = prop.getDisplayName().toString();
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(text);
            cur = prop == null ? null : nextType(prop);
        }
        return sb.toString();
    }

    /**
     * Plain fields have no type below them, so a walk stops after them.
     */
    private static DynamicObjectType nextType(DynamicProperty prop) {
        if (prop instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType();
        }
        if (prop instanceof DynamicComplexProperty) {
            return ((DynamicComplexProperty) prop).getDynamicComplexPropertyType();
        }
        return null;
    }

    /**
     * Multi-select is checked before the general complex branch, and the complex branch excludes
     * collections, so an entry never counts as a user field.
     */
    private static boolean isUserProp(DynamicProperty prop) {
        if (prop instanceof BasedataProp && USER_ENTITY.equals(((BasedataProp) prop).getBaseEntityId())) {
            return true;
        }
        if (prop instanceof MulBasedataProp) {
            // a multi-select basedata refers through the "fbasedataid" property of its rows
            DynamicObjectType rowType = ((MulBasedataProp) prop).getDynamicCollectionItemPropertyType();
            return rowType != null && isUserProp(rowType.getProperty(MUL_BASEDATA_REF));
        }
        if (prop instanceof DynamicComplexProperty && !(prop instanceof DynamicCollectionProperty)) {
            DynamicObjectType refType = ((DynamicComplexProperty) prop).getDynamicComplexPropertyType();
            return refType != null && USER_ENTITY.equals(refType.getName());
        }
        return false;
    }

    private static Object pk(DynamicObject obj) {
        return obj == null ? null : obj.getPkValue();
    }

    private static DynamicObject asObject(Object value) {
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * Skips items that are not DynamicObject; an empty collection or any non-collection gives
     * null.
     */
    private static DynamicObject firstOf(Object rows) {
        if (rows instanceof Collection) {
            for (Object row : (Collection<?>) rows) {
                if (row instanceof DynamicObject) {
                    return (DynamicObject) row;
                }
            }
        }
        return null;
    }

    /**
     * Splits on dots outside brackets, so "entry[_rel_.getIndex()].f" keeps its index expression.
     */
    private static List<String> splitPath(String path) {
        // Brackets may nest, so "entry[a[b.c]].f" still cuts only at the dot after the closing
        // bracket; a doubled dot such as "a..b" yields an empty middle segment.
        List<String> segs = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        for (char c : path.toCharArray()) {
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            }
            if (c == '.' && depth == 0) {
                segs.add(sb.toString().trim());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        segs.add(sb.toString().trim());
        return segs;
    }

    private static String segName(String seg) {
        Matcher matcher = INDEX_PATTERN.matcher(seg);
        // A segment without brackets is its own name.
        return matcher.matches() ? matcher.group(1) : seg;
    }

    private static Integer segIndex(String seg) {
        Matcher matcher = INDEX_PATTERN.matcher(seg);
        // Only plain digits, surrounding spaces allowed, count as an index: "[ 2 ]" gives 2, while
        // "[-1]" or an expression gives null and the entry is read as all rows.
        if (matcher.matches() && matcher.group(2).trim().matches("[0-9]+")) {
            return Integer.valueOf(matcher.group(2).trim());
        }
        return null;
    }

    /**
     * Row indexes are stripped and duplicates fall away: {"entry[0].amount", "org.name"} gives
     * "id,entry.amount,org.name". A selector with any character besides letters, digits, '_' and
     * '.' is dropped.
     */
    private static String buildSelectors(Set<String> props) {
        Set<String> selectors = new LinkedHashSet<>();
        selectors.add(ID);
        if (props != null) {
            for (String prop : props) {
                if (StringUtils.isEmpty(prop)) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (String seg : splitPath(prop.trim())) {
                    if (sb.length() > 0) {
                        sb.append('.');
                    }
                    sb.append(segName(seg));
                }
                String selector = sb.toString();
                if (selector.matches("[A-Za-z0-9_.]+")) {
                    selectors.add(selector);
                }
            }
        }
        return String.join(",", selectors);
    }

    /**
     * 取值结果：值、显示名、人员字段的人员 id（分录时为列表）及告警取值时值所在的分录行 id。
     */
    public static class ValueAndName {
        /**
         * A single value, a list with one item per leaf, or a map from top-level entry row to the
         * values of its sub-entry rows, depending on the path and on subEntryAsMap.
         */
        private Object value;
        private String name;
        /**
         * The user's primary key for a single value, or a list parallel to the values that holds
         * null for rows that are not a user field.
         */
        private Object refValue;
        private boolean user;
        private List<Object> entryIds;

        public Object getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public Object getRefValue() {
            return refValue;
        }

        public boolean isUser() {
            return user;
        }

        public List<Object> getEntryIds() {
            return entryIds;
        }
    }
}
