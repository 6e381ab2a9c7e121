// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** The in-memory store: the saved DynamicObjects per entity name, and the query engine over them. */
public class DataStore {
    /**
     * All saved objects live only in these static maps for the life of the JVM, shared by every
     * caller until clear() empties them, whereas the platform's ORM keeps business data in a
     * database.
     */
    private static final Map<String, Map<String, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static final Pattern AS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+(\\w+)$");

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Stores the object as it is; a missing or 0 id (also of entry rows) gets a new one. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        TABLES.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(key(obj.getPkValue()), obj);
    }

    /** Seeds a row: an object of the entity (open type) with the given key/value pairs, stored and returned. */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        save(obj);
        return obj;
    }

    private static void assignIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || "".equals(id) || id instanceof Number && ((Number) id).longValue() == 0L) {
            obj.set("id", newId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                    seq++;
                    if (DynamicObject.toLong(row.get("seq")) == 0L) {
                        row.set("seq", seq);
                    }
                }
            }
        }
    }

    public static synchronized List<DynamicObject> rows(String entity) {
        Map<String, DynamicObject> t = TABLES.get(entity);
        return t == null ? new ArrayList<>() : new ArrayList<>(t.values());
    }

    /** The stored object with that id (compared by value: 5, 5L and "5" are one id), or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        Map<String, DynamicObject> t = TABLES.get(entity);
        return t == null || id == null ? null : t.get(key(id));
    }

    public static synchronized void delete(String entity, Object id) {
        Map<String, DynamicObject> t = TABLES.get(entity);
        if (t != null && id != null) {
            t.remove(key(id));
        }
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    private static String key(Object id) {
        Object n = norm(id);
        if (n instanceof String) {
            n = toNumber((String) n);
        }
        return n instanceof BigDecimal ? ((BigDecimal) n).stripTrailingZeros().toPlainString() : String.valueOf(n);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return rows(entity).stream().anyMatch(r -> matches(r, null, null, filters));
    }

    /** Copies of the matching rows, references held as raw ids replaced by copies of the stored objects. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (matches(row, null, null, filters)) {
                out.add(loaded(row));
            }
        }
        return out;
    }

    public static DynamicObject loaded(DynamicObject obj) {
        DynamicObject c = obj.copy();
        resolveRefs(c);
        return c;
    }

    private static void resolveRefs(DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(DataStore::resolveRefs);
            } else {
                DynamicObject ref = obj.resolveRef(e.getKey(), v);
                if (ref != null) {
                    e.setValue(ref.copy());
                }
            }
        }
    }

    private static boolean matches(DynamicObject head, String entryKey, DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(head, entryKey, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Flat result rows keyed by alias (or the selected text). Select items: path, "path alias",
     * "expr as alias", 'literal', concat(a, b, ...); blank or * selects every stored key. A path
     * through an entry (or multi-basedata) gives one row per entry row. orderBy: "f desc, g".
     */
    public static List<DynamicObject> query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        boolean star = selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim());
        List<String[]> items = star ? new ArrayList<>() : parseSelect(selectFields);
        List<String> paths = new ArrayList<>();
        items.forEach(it -> collectPaths(it[0], paths));
        List<Object[]> ctxs = new ArrayList<>();
        for (DynamicObject head : rows(entity)) {
            String entryKey = expandKey(head, paths);
            List<DynamicObject> entryRows = entryKey == null ? null : head.getDynamicObjectCollection(entryKey);
            if (entryRows == null || entryRows.isEmpty()) {
                entryRows = Collections.singletonList(null);
            }
            for (DynamicObject row : entryRows) {
                if (matches(head, entryKey, row, filters)) {
                    ctxs.add(new Object[]{head, entryKey, row});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            ctxs.sort(orderBy(split(orderBy), field -> {
                String expr = items.stream().filter(it -> it[1].equals(field)).map(it -> it[0]).findFirst().orElse(keyOfAlias(entity, field));
                return ctx -> eval(expr, ctx);
            }));
        }
        if (top > 0 && ctxs.size() > top) {
            ctxs = ctxs.subList(0, top);
        }
        DynamicObjectType type = new DynamicObjectType(entity);
        List<DynamicObject> out = new ArrayList<>();
        for (Object[] ctx : ctxs) {
            DynamicObject r = new DynamicObject(type);
            List<String[]> its = items;
            if (star) {
                its = new ArrayList<>();
                for (Map.Entry<String, Object> e : ((DynamicObject) ctx[0]).getValues().entrySet()) {
                    if (!(e.getValue() instanceof DynamicObjectCollection)) {
                        its.add(new String[]{e.getKey(), e.getKey()});
                    }
                }
            }
            for (String[] it : its) {
                r.set(it[1], flat(eval(it[0], ctx)));
            }
            out.add(r);
        }
        return out;
    }

    /** The aliases a select list gives, in order. */
    public static List<String> aliases(String selectFields) {
        List<String> out = new ArrayList<>();
        parseSelect(selectFields).forEach(it -> out.add(it[1]));
        return out;
    }

    private static List<String[]> parseSelect(String select) {
        List<String[]> items = new ArrayList<>();
        for (String part : split(select)) {
            String it = part.trim();
            Matcher m = AS.matcher(it);
            int sp = lastTopLevelSpace(it);
            if (m.matches() && lastTopLevelSpace(m.group(1) + " ") == m.group(1).length()) {
                items.add(new String[]{m.group(1).trim(), m.group(2)});
            } else if (sp > 0) {
                items.add(new String[]{it.substring(0, sp).trim(), it.substring(sp + 1).trim()});
            } else if (!it.isEmpty()) {
                items.add(new String[]{it, it});
            }
        }
        return items;
    }

    private static int lastTopLevelSpace(String s) {
        List<Integer> at = topLevel(s, Character::isWhitespace);
        return at.isEmpty() ? -1 : at.get(at.size() - 1);
    }

    /** Splits at top-level commas (outside quotes and parentheses). */
    private static List<String> split(String s) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i : topLevel(s, c -> c == ',')) {
            parts.add(s.substring(start, i));
            start = i + 1;
        }
        parts.add(s.substring(start));
        return parts;
    }

    /** The indexes of the characters matching sep outside quotes and parentheses. */
    private static List<Integer> topLevel(String s, IntPredicate sep) {
        List<Integer> at = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && sep.test(c)) {
                at.add(i);
            }
        }
        return at;
    }

    private static void collectPaths(String expr, List<String> paths) {
        String e = expr.trim();
        if (e.toLowerCase().startsWith("concat(") && e.endsWith(")")) {
            split(e.substring(7, e.length() - 1)).forEach(a -> collectPaths(a, paths));
        } else if (!e.startsWith("'")) {
            paths.add(e);
        }
    }

    private static String expandKey(DynamicObject head, List<String> paths) {
        for (String p : paths) {
            for (int dot = p.indexOf('.'); dot > 0; dot = p.indexOf('.', dot + 1)) {
                if (head.get(p.substring(0, dot)) instanceof DynamicObjectCollection) {
                    return p.substring(0, dot);
                }
            }
        }
        return null;
    }

    private static Object eval(String expr, Object[] ctx) {
        String e = expr.trim();
        if (e.length() >= 2 && e.startsWith("'") && e.endsWith("'")) {
            return e.substring(1, e.length() - 1);
        }
        if (e.matches("-?\\d+(\\.\\d+)?")) {
            return e.contains(".") ? new BigDecimal(e) : (Object) Long.valueOf(e);
        }
        if (e.toLowerCase().startsWith("concat(") && e.endsWith(")")) {
            StringBuilder sb = new StringBuilder();
            for (String a : split(e.substring(7, e.length() - 1))) {
                Object v = flat(eval(a, ctx));
                sb.append(v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v);
            }
            return sb.toString();
        }
        DynamicObject head = (DynamicObject) ctx[0];
        String entryKey = (String) ctx[1];
        if (entryKey != null && e.startsWith(entryKey + ".")) {
            DynamicObject row = (DynamicObject) ctx[2];
            return row == null ? null : row.get(e.substring(entryKey.length() + 1));
        }
        return head.get(e);
    }

    private static Object flat(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** Every value a path reaches: paths through a collection give one value per row. */
    public static List<Object> values(DynamicObject head, String entryKey, DynamicObject entryRow, String path) {
        List<Object> out = new ArrayList<>();
        if (entryKey != null && path.startsWith(entryKey + ".")) {
            collect(entryRow, path.substring(entryKey.length() + 1), out);
        } else {
            collect(head, path, out);
        }
        return out;
    }

    private static void collect(DynamicObject obj, String path, List<Object> out) {
        Object v = obj == null ? null : obj.get(path);
        if (v == null && obj != null) {
            for (int dot = path.indexOf('.'); dot > 0; dot = path.indexOf('.', dot + 1)) {
                Object p = obj.get(path.substring(0, dot));
                if (p instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) p) {
                        collect(row, path.substring(dot + 1), out);
                    }
                    return;
                }
                if (p == null) {
                    break;
                }
            }
        }
        out.add(v);
    }

    /** Comparable form: references by id, numbers/booleans/dates as BigDecimal, chars as strings. */
    public static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Character || v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    private static Object toNumber(String s) {
        String t = s.trim();
        if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
            return "true".equalsIgnoreCase(t) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(t);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    private static Object dateOrSelf(Object v, Object other) {
        if (other instanceof Date && v instanceof String) {
            Date d = DynamicObject.toDate(v);
            return d == null ? v : d;
        }
        return v;
    }

    /** Orders values: null first, numbers by value, then strings; "1" equals 1, true and '1'. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        Object x = norm(dateOrSelf(a, b));
        Object y = norm(dateOrSelf(b, a));
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof BigDecimal && y instanceof String) {
            y = toNumber((String) y);
        } else if (y instanceof BigDecimal && x instanceof String) {
            x = toNumber((String) x);
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y);
        }
        if (x.getClass() == y.getClass() && x instanceof Comparable) {
            return ((Comparable) x).compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }

    /** The field whose column alias (metadata "alias", e.g. fexetime) is the given name, else the name. */
    private static String keyOfAlias(String entity, String name) {
        com.alibaba.fastjson.JSONObject meta = kd.bos.metadata.MetadataRepository.get(entity);
        com.alibaba.fastjson.JSONArray fields = meta == null ? null : meta.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            if (name.equalsIgnoreCase(fields.getJSONObject(i).getString("alias"))) {
                return fields.getJSONObject(i).getString("key");
            }
        }
        return name;
    }

    /** Orders by "field [desc]" parts; key gives the value of a field in an element. */
    public static <T> Comparator<T> orderBy(Iterable<String> parts, Function<String, Function<T, Object>> key) {
        Comparator<T> cmp = null;
        for (String part : parts) {
            String[] words = part.trim().split("\\s+");
            Function<T, Object> get = key.apply(words[0]);
            Comparator<T> c = (a, b) -> compare(get.apply(a), get.apply(b));
            c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        return cmp;
    }
}
