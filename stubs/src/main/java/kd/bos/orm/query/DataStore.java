// Stand-in for the host platform (stand-in only): the in-memory store behind the ORM and the
// service helpers: entity name -> rows by primary key, kept as deep copies.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;

public final class DataStore {

    private static final Object LOCK = new Object();
    private static final Map<String, Map<Object, DynamicObject>> ENTITIES = new HashMap<>();
    private static final Pattern LONG = Pattern.compile("^-?\\d{1,18}$");
    private static final int MAX_DEPTH = 8;
    /** Objects loaded with only some properties, with what they hold: saving them updates just that. */
    private static final Map<DynamicObject, Selection> PARTIAL = new WeakHashMap<>();

    private DataStore() {
    }

    /** The rows a query returns: field names (aliases) and one value array per row. */
    public static final class Result {
        private final List<String> names;
        private final List<Class<?>> types;
        private final List<Object[]> rows;

        Result(List<String> names, List<Class<?>> types, List<Object[]> rows) {
            this.names = names;
            this.types = types;
            this.rows = rows;
        }

        public List<String> getNames() {
            return names;
        }

        public List<Class<?>> getTypes() {
            return types;
        }

        public List<Object[]> getRows() {
            return rows;
        }
    }

    /** A primary key as the store keys it: whole numbers (also as text) as Long. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && LONG.matcher(((String) pk).trim()).matches()) {
            return Long.parseLong(((String) pk).trim());
        }
        return pk;
    }

    // ---- writing

    /** Gives each object (and entry row) without a pk a new id, then stores a copy of it. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        // A save takes effect at once and nothing rolls it back. Writes through the platform's
        // database can instead be undone by their transaction.
        synchronized (LOCK) {
            for (DynamicObject obj : objects) {
                if (obj == null) {
                    continue;
                }
                assignIds(obj);
                DynamicObjectType type = obj.getDataEntityType();
                Map<Object, DynamicObject> table = table(type.getName());
                Object key = key(obj.getPkValue());
                DynamicObject stored = table.get(key);
                if (stored != null && PARTIAL.containsKey(obj)) {
                    DynamicObject merged = copy(stored, stored.getDataEntityType(), null, false, 0);
                    merge(merged, obj, PARTIAL.get(obj));
                    table.put(key, merged);
                } else {
                    table.put(key, copy(obj, type, null, false, 0));
                }
            }
            return objects;
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        synchronized (LOCK) {
            Map<Object, DynamicObject> table = table(entity);
            List<Object> keys = new ArrayList<>();
            for (Map.Entry<Object, DynamicObject> e : table.entrySet()) {
                if (matches(new Context(e.getValue(), Collections.emptyMap()), filters)) {
                    keys.add(e.getKey());
                }
            }
            keys.forEach(table::remove);
            return keys.size();
        }
    }

    public static int deleteByPks(String entity, Object[] pks) {
        synchronized (LOCK) {
            Map<Object, DynamicObject> table = table(entity);
            int count = 0;
            for (Object pk : pks) {
                if (table.remove(key(pk)) != null) {
                    count++;
                }
            }
            return count;
        }
    }

    private static void assignIds(DynamicObject obj) {
        String pkName = pkName(obj.getDataEntityType());
        if (isEmptyPk(obj.get(pkName))) {
            obj.set(pkName, DB.genGlobalLongId());
        }
        for (IDataEntityProperty p : new ArrayList<>(obj.getDataEntityType().getProperties())) {
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    private static boolean isEmptyPk(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue() == 0L && !(pk instanceof BigDecimal && ((BigDecimal) pk).signum() != 0);
        }
        return pk == null || pk.toString().trim().isEmpty() || "0".equals(pk.toString().trim());
    }

    private static String pkName(DynamicObjectType type) {
        DynamicProperty pk = type.getPrimaryKey();
        return pk != null ? pk.getName() : "id";
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return ENTITIES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    // ---- reading

    public static boolean exists(String entity, QFilter[] filters) {
        synchronized (LOCK) {
            for (DynamicObject stored : table(entity).values()) {
                if (matches(new Context(stored, Collections.emptyMap()), filters)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Copies of the stored objects meeting the filters, ordered, at most top (when top > 0). */
    public static List<DynamicObject> load(String entity, String selectors, QFilter[] filters, String orderBy, int top) {
        synchronized (LOCK) {
            List<Context> found = new ArrayList<>();
            for (DynamicObject stored : table(entity).values()) {
                Context ctx = new Context(stored, Collections.emptyMap());
                if (matches(ctx, filters)) {
                    found.add(ctx);
                }
            }
            sort(found, orderBy, Collections.emptyMap());
            List<DynamicObject> result = new ArrayList<>();
            for (Context ctx : found) {
                if (top > 0 && result.size() >= top) {
                    break;
                }
                DynamicObjectType type = ctx.root.getDataEntityType();
                result.add(loaded(ctx.root, type, selection(type, selectors)));
            }
            return result;
        }
    }

    /** Copies of the stored objects with these pks (in that order), as objects of the given type. */
    public static List<DynamicObject> loadByPks(String entity, Object[] pks, DynamicObjectType type, String selectors) {
        synchronized (LOCK) {
            Map<Object, DynamicObject> table = table(entity);
            List<DynamicObject> result = new ArrayList<>();
            Set<Object> seen = new HashSet<>();
            for (Object pk : pks == null ? new Object[0] : pks) {
                Object key = key(pk);
                DynamicObject stored = table.get(key);
                if (stored != null && seen.add(key)) {
                    DynamicObjectType target = type != null ? type : stored.getDataEntityType();
                    result.add(loaded(stored, target, selection(target, selectors)));
                }
            }
            return result;
        }
    }

    /**
     * Plain rows: one value per selected field ("path" or "path alias" or "path as alias"), one row
     * per row of the deepest entry the fields run through.
     */
    public static Result query(String entity, String selectors, QFilter[] filters, String orderBy, int top,
            boolean distinct) {
        synchronized (LOCK) {
            List<String[]> fields = fields(selectors);
            Map<String, String> aliases = new HashMap<>();
            for (String[] f : fields) {
                aliases.put(f[1], f[0]);
            }
            Collection<DynamicObject> stored = table(entity).values();
            DynamicObjectType sample = stored.isEmpty() ? null : stored.iterator().next().getDataEntityType();
            List<String> chain = new ArrayList<>();
            for (String[] f : fields) {
                List<String> c = collections(sample, f[0]);
                if (c.size() > chain.size()) {
                    chain = c;
                }
            }
            List<Context> found = new ArrayList<>();
            for (DynamicObject obj : stored) {
                for (Map<String, DynamicObject> bound : expand(obj, chain)) {
                    Context ctx = new Context(obj, bound);
                    if (matches(ctx, filters)) {
                        found.add(ctx);
                    }
                }
            }
            sort(found, orderBy, aliases);
            List<String> names = new ArrayList<>();
            List<Class<?>> types = new ArrayList<>();
            List<IDataEntityProperty> props = new ArrayList<>();
            for (String[] f : fields) {
                names.add(f[1]);
                IDataEntityProperty p = propertyAt(sample, f[0]);
                props.add(p);
                types.add(valueClass(p));
            }
            List<Object[]> rows = new ArrayList<>();
            Set<List<Object>> seen = new HashSet<>();
            for (Context ctx : found) {
                if (top > 0 && rows.size() >= top) {
                    break;
                }
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    String path = fields.get(i)[0];
                    Object v = plain(first(ctx.values(path)));
                    values[i] = v != null ? v : zero(props.get(i), path);
                }
                if (!distinct || seen.add(Arrays.asList(values))) {
                    rows.add(values);
                }
            }
            return new Result(names, types, rows);
        }
    }

    private static boolean matches(Context ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void sort(List<Context> found, String orderBy, Map<String, String> aliases) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        List<String[]> keys = new ArrayList<>();
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                String path = aliases.getOrDefault(parts[0], parts[0]);
                keys.add(new String[] {path, parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? "desc" : "asc"});
            }
        }
        found.sort((a, b) -> {
            for (String[] key : keys) {
                int c = QFilter.compare(first(a.values(key[0])), first(b.values(key[0])));
                if (c != 0) {
                    return "desc".equals(key[1]) ? -c : c;
                }
            }
            return 0;
        });
    }

    private static List<String[]> fields(String selectors) {
        List<String[]> fields = new ArrayList<>();
        if (selectors == null) {
            return fields;
        }
        for (String item : selectors.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\s+");
            if (parts.length == 3 && "as".equalsIgnoreCase(parts[1])) {
                fields.add(new String[] {parts[0], parts[2]});
            } else if (parts.length == 2) {
                fields.add(new String[] {parts[0], parts[1]});
            } else {
                fields.add(new String[] {s, s});
            }
        }
        return fields;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** A value as a plain row holds it: a reference by its pk, a localized text by its text. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        return QFilter.simple(v);
    }

    /** What a stored number field without a value reads as (ids and references read as 0). */
    private static Object zero(IDataEntityProperty p, String path) {
        Class<?> c = valueClass(p);
        if (c == Long.class || c == long.class || p == null && (path.equals("id") || path.endsWith(".id"))) {
            return 0L;
        }
        if (c == Integer.class || c == int.class) {
            return 0;
        }
        if (c != null && BigDecimal.class.isAssignableFrom(c)) {
            return BigDecimal.ZERO;
        }
        return null;
    }

    private static Class<?> valueClass(IDataEntityProperty p) {
        if (p == null) {
            return Object.class;
        }
        if (p instanceof DynamicComplexProperty) {
            return Long.class;
        }
        Class<?> c = p.getPropertyType();
        if (c == null) {
            return Object.class;
        }
        return ILocaleString.class.isAssignableFrom(c) ? String.class : c;
    }

    // ---- paths

    /** One row being tested: the stored object and the entry rows a query row is bound to. */
    private static final class Context implements QFilter.PathValues {
        private final DynamicObject root;
        private final Map<String, DynamicObject> bound;

        Context(DynamicObject root, Map<String, DynamicObject> bound) {
            this.root = root;
            this.bound = bound;
        }

        @Override
        public List<Object> values(String path) {
            List<Object> out = new ArrayList<>();
            walk(root, path.trim().split("\\."), 0, out, 0);
            return out;
        }

        private void walk(Object cur, String[] segs, int i, List<Object> out, int depth) {
            if (i == segs.length) {
                out.add(cur);
                return;
            }
            if (!(cur instanceof DynamicObject)) {
                // a reference kept as its id answers ".id"
                out.add(cur != null && i == segs.length - 1 && "id".equals(segs[i]) ? cur : null);
                return;
            }
            DynamicObject obj = (DynamicObject) cur;
            DynamicObjectType type = obj.getDataEntityType();
            String seg = segs[i];
            DynamicProperty p = type.getProperty(seg);
            if (p instanceof DynamicCollectionProperty) {
                walkRows(rows(obj, seg), segs, i, out, depth);
                return;
            }
            if (p == null) {
                if (type.getProperty(seg + "_id") != null && (i == segs.length - 1
                        || i == segs.length - 2 && "id".equals(segs[i + 1]))) {
                    out.add(obj.get(seg + "_id"));
                    return;
                }
                List<String> via = depth < MAX_DEPTH ? collectionsTo(type, seg, 0) : null;
                if (via != null) {
                    List<DynamicObject> parents = Collections.singletonList(obj);
                    for (String name : via) {
                        List<DynamicObject> next = new ArrayList<>();
                        for (DynamicObject parent : parents) {
                            next.addAll(boundRows(parent, name));
                        }
                        parents = next;
                    }
                    if (parents.isEmpty()) {
                        out.add(null);
                    }
                    for (DynamicObject parent : parents) {
                        walk(parent, segs, i, out, depth + 1);
                    }
                    return;
                }
                out.add(i == segs.length - 1 ? ("id".equals(seg) ? obj.getPkValue() : obj.get(seg)) : null);
                return;
            }
            Object v = obj.get(seg);
            if (i == segs.length - 1) {
                out.add(v);
                return;
            }
            if (v == null && p instanceof DynamicComplexProperty && type.getProperty(seg + "_id") != null) {
                v = referenced((DynamicComplexProperty) p, obj.get(seg + "_id"));
            }
            if (v instanceof DynamicObject && depth < MAX_DEPTH) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject stored = stored(ref.getDataEntityType().getName(), ref.getPkValue());
                walk(stored != null ? stored : ref, segs, i + 1, out, depth + 1);
                return;
            }
            if (v instanceof DynamicObjectCollection) {
                walkRows((DynamicObjectCollection) v, segs, i, out, depth);
                return;
            }
            walk(v, segs, i + 1, out, depth + 1);
        }

        private List<DynamicObject> boundRows(DynamicObject parent, String name) {
            if (bound.containsKey(name)) {
                DynamicObject row = bound.get(name);
                return row == null ? Collections.emptyList() : Collections.singletonList(row);
            }
            return rows(parent, name);
        }

        private void walkRows(List<DynamicObject> rows, String[] segs, int i, List<Object> out, int depth) {
            List<DynamicObject> list = rows;
            if (bound.containsKey(segs[i])) {
                DynamicObject row = bound.get(segs[i]);
                list = row == null ? Collections.emptyList() : Collections.singletonList(row);
            }
            if (list.isEmpty()) {
                out.add(null);
                return;
            }
            for (DynamicObject row : list) {
                walk(row, segs, i + 1, out, depth + 1);
            }
        }
    }

    private static Object referenced(DynamicComplexProperty p, Object id) {
        if (id == null || p.getComplexType() == null) {
            return id;
        }
        DynamicObject stored = stored(p.getComplexType().getName(), id);
        return stored != null ? stored : id;
    }

    private static DynamicObject stored(String entity, Object pk) {
        Map<Object, DynamicObject> table = ENTITIES.get(entity);
        return table == null || pk == null ? null : table.get(key(pk));
    }

    private static List<DynamicObject> rows(DynamicObject obj, String name) {
        DynamicProperty p = obj.getDataEntityType().getProperty(name);
        if (p instanceof DynamicCollectionProperty) {
            return obj.getDynamicObjectCollection(name);
        }
        Object v = p == null ? null : obj.get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : Collections.emptyList();
    }

    /**
     * The entries (names, outermost first) leading from type to the nested entry that has the
     * property called name: a field of an entry, or a sub-entry, named without its entries.
     */
    private static List<String> collectionsTo(DynamicObjectType type, String name, int depth) {
        if (type == null || depth > MAX_DEPTH) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (item == null) {
                    continue;
                }
                if (item.getProperty(name) != null) {
                    return new ArrayList<>(Collections.singletonList(p.getName()));
                }
                List<String> deeper = collectionsTo(item, name, depth + 1);
                if (deeper != null) {
                    deeper.add(0, p.getName());
                    return deeper;
                }
            }
        }
        return null;
    }

    /** The entries (outermost first) a path runs through from the head. */
    private static List<String> collections(DynamicObjectType type, String path) {
        List<String> chain = new ArrayList<>();
        DynamicObjectType cur = type;
        String[] segs = path.trim().split("\\.");
        for (int i = 0; i < segs.length && cur != null; i++) {
            DynamicProperty p = cur.getProperty(segs[i]);
            if (p == null) {
                List<String> via = collectionsTo(cur, segs[i], 0);
                if (via == null) {
                    break;
                }
                for (String name : via) {
                    chain.add(name);
                    cur = ((DynamicCollectionProperty) cur.getProperty(name)).getDynamicCollectionItemPropertyType();
                }
                p = cur.getProperty(segs[i]);
            }
            if (!(p instanceof DynamicCollectionProperty) || i == segs.length - 1) {
                break;
            }
            chain.add(segs[i]);
            cur = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        }
        return chain;
    }

    /** The property a path ends at, following entries and references through their types. */
    private static IDataEntityProperty propertyAt(DynamicObjectType type, String path) {
        DynamicObjectType cur = type;
        IDataEntityProperty p = null;
        for (String seg : path.trim().split("\\.")) {
            if (cur == null) {
                return null;
            }
            p = cur.getProperty(seg);
            if (p == null) {
                List<String> via = collectionsTo(cur, seg, 0);
                if (via == null) {
                    return null;
                }
                for (String name : via) {
                    cur = ((DynamicCollectionProperty) cur.getProperty(name)).getDynamicCollectionItemPropertyType();
                }
                p = cur.getProperty(seg);
            }
            if (p instanceof DynamicCollectionProperty) {
                cur = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            } else if (p instanceof DynamicComplexProperty) {
                cur = ((DynamicComplexProperty) p).getComplexType();
            } else {
                cur = null;
            }
        }
        return p;
    }

    /** One binding per row of the chained entries (a binding to null where an entry has no rows). */
    private static List<Map<String, DynamicObject>> expand(DynamicObject obj, List<String> chain) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (int k = 0; k < chain.size(); k++) {
            String name = chain.get(k);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> bound : result) {
                DynamicObject parent = k == 0 ? obj : bound.get(chain.get(k - 1));
                List<DynamicObject> rows = parent == null ? Collections.emptyList() : rows(parent, name);
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> b = new HashMap<>(bound);
                    b.put(name, null);
                    next.add(b);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> b = new HashMap<>(bound);
                    b.put(name, row);
                    next.add(b);
                }
            }
            result = next;
        }
        return result;
    }

    // ---- copies

    private static DynamicObject loaded(DynamicObject stored, DynamicObjectType target, Selection selection) {
        DynamicObject obj = copy(stored, target, selection, true, 0);
        if (selection != null || target != stored.getDataEntityType()) {
            PARTIAL.put(obj, selection != null ? selection : Selection.ALL);
        }
        return obj;
    }

    /**
     * Writes a partly loaded object into a copy of its stored row: the properties it holds (all of
     * its type's when everything was selected), other properties only where it has a value; entry
     * rows are matched by pk.
     */
    private static void merge(DynamicObject base, DynamicObject incoming, Selection selection) {
        DynamicObjectType baseType = base.getDataEntityType();
        for (IDataEntityProperty p : new ArrayList<>(incoming.getDataEntityType().getProperties())) {
            String name = p.getName();
            boolean selected = selection.has(name) || p == incoming.getDataEntityType().getPrimaryKey();
            Object v = incoming.get(name);
            if (v instanceof DynamicObjectCollection && baseType.getProperty(name) instanceof DynamicCollectionProperty) {
                if (!selected) {
                    continue;
                }
                Selection child = selection.child(name);
                DynamicObjectCollection rows = base.getDynamicObjectCollection(name);
                Map<Object, DynamicObject> old = new HashMap<>();
                for (DynamicObject row : rows) {
                    old.put(key(row.getPkValue()), row);
                }
                List<DynamicObject> merged = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject match = old.get(key(row.getPkValue()));
                    if (match != null) {
                        merge(match, row, child != null ? child : Selection.ALL);
                        merged.add(match);
                    } else {
                        merged.add(copy(row, row.getDataEntityType(), null, false, 0));
                    }
                }
                rows.clear();
                merged.forEach(rows::add);
            } else if (selected || v != null) {
                base.set(name, v instanceof DynamicObject ? reference((DynamicObject) v, false, 0)
                        : v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
    }

    /** The selected properties by name, with a sub-selection for entries; null selects everything. */
    private static final class Selection {
        private static final Selection ALL = new Selection();
        private final Map<String, Selection> children = new HashMap<>();
        private boolean all;

        static {
            ALL.all = true;
        }

        boolean has(String name) {
            return all || children.containsKey(name);
        }

        Selection child(String name) {
            Selection c = children.get(name);
            return all || c == null || c.all ? null : c;
        }
    }

    private static Selection selection(DynamicObjectType type, String selectors) {
        if (selectors == null || selectors.trim().isEmpty() || selectors.trim().equals("*")) {
            return null;
        }
        Selection root = new Selection();
        for (String[] field : fields(selectors)) {
            Selection node = root;
            DynamicObjectType cur = type;
            String[] segs = field[0].split("\\.");
            for (int i = 0; i < segs.length; i++) {
                DynamicProperty p = cur == null ? null : cur.getProperty(segs[i]);
                List<String> via = p == null && cur != null ? collectionsTo(cur, segs[i], 0) : null;
                if (via != null) {
                    for (String name : via) {
                        node = node.children.computeIfAbsent(name, k -> new Selection());
                        cur = ((DynamicCollectionProperty) cur.getProperty(name)).getDynamicCollectionItemPropertyType();
                    }
                    p = cur.getProperty(segs[i]);
                }
                if (p instanceof DynamicCollectionProperty) {
                    node = node.children.computeIfAbsent(segs[i], k -> new Selection());
                    cur = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                    if (i == segs.length - 1) {
                        node.all = true;
                    }
                } else {
                    node.children.computeIfAbsent(segs[i], k -> new Selection()).all = true;
                    break;
                }
            }
        }
        return root;
    }

    /**
     * A copy of src as an object of the target type (its properties that src has, as selected);
     * with resolveRefs a reference is replaced by the stored object it points at, when stored.
     */
    private static DynamicObject copy(DynamicObject src, DynamicObjectType target, Selection selection,
            boolean resolveRefs, int depth) {
        DynamicObject dst = new DynamicObject(target);
        DynamicObjectType srcType = src.getDataEntityType();
        for (IDataEntityProperty p : new ArrayList<>(target.getProperties())) {
            String name = p.getName();
            boolean pk = p == target.getPrimaryKey() || "id".equals(name);
            if (selection != null && !selection.has(name) && !pk || srcType.getProperty(name) == null) {
                continue;
            }
            Object v = src.get(name);
            if (p instanceof DynamicCollectionProperty && v instanceof DynamicObjectCollection) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, item != null ? item : row.getDataEntityType(),
                            selection == null ? null : selection.child(name), resolveRefs, depth));
                }
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(from.getDynamicObjectType(), dst);
                for (DynamicObject row : from) {
                    rows.add(copy(row, row.getDataEntityType(), null, resolveRefs, depth));
                }
                dst.set(name, rows);
            } else if (v instanceof DynamicObject) {
                dst.set(name, reference((DynamicObject) v, resolveRefs, depth));
            } else if (v instanceof Date) {
                dst.set(name, new Date(((Date) v).getTime()));
            } else {
                dst.set(name, v);
            }
        }
        return dst;
    }

    private static DynamicObject reference(DynamicObject ref, boolean resolveRefs, int depth) {
        if (depth >= MAX_DEPTH) {
            return ref;
        }
        DynamicObject src = ref;
        if (resolveRefs) {
            DynamicObject stored = stored(ref.getDataEntityType().getName(), ref.getPkValue());
            if (stored != null) {
                src = stored;
            }
        }
        return copy(src, src.getDataEntityType(), null, false, depth + 1);
    }
}
