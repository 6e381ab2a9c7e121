// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** property op value, chained left to right with and/or. A path through a collection matches if any row does. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Tests a row; paths under entryKey are read from entryRow (one row of that entry). */
    public boolean test(DynamicObject head, String entryKey, DynamicObject entryRow) {
        // The condition is checked in memory against the stored object, matching when any value
        // the property path reaches passes, whereas the platform turns a QFilter into a SQL
        // condition that the database evaluates.
        boolean result = false;
        for (Object v : DataStore.values(head, entryKey, entryRow, property)) {
            if (matches(v)) {
                result = true;
                break;
            }
        }
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && f.test(head, entryKey, entryRow)
                : result || f.test(head, entryKey, entryRow);
        }
        return result;
    }

    private boolean matches(Object v) {
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "=": return DataStore.compare(v, value) == 0;
            case "!=": case "<>": return DataStore.compare(v, value) != 0;
            case ">": return v != null && value != null && DataStore.compare(v, value) > 0;
            case ">=": return v != null && value != null && DataStore.compare(v, value) >= 0;
            case "<": return v != null && value != null && DataStore.compare(v, value) < 0;
            case "<=": return v != null && value != null && DataStore.compare(v, value) <= 0;
            case "in": return items().stream().anyMatch(x -> DataStore.compare(v, x) == 0);
            case "not in": return items().stream().noneMatch(x -> DataStore.compare(v, x) == 0);
            case "like": return like(v);
            case "not like": return !like(v);
            case "is null": return v == null || v.toString().trim().isEmpty();
            case "is not null": return v != null && !v.toString().trim().isEmpty();
            default: throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private List<?> items() {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Arrays.asList(value);
    }

    private boolean like(Object v) {
        if (v == null || value == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.insert(0, "(").append(") ").append(nest[0]).append(" (").append(nest[1]).append(")");
        }
        return sb.toString();
    }
}
