// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Turns a filter condition on an entity into a filter text and a QFilter (rows combined left to right). */
public class FilterBuilder {
    private final FilterCondition condition;
    private final boolean ignoreEmpty;
    private String filterString = "";

    /**
     * The entity type is neither kept nor used here, so field names and values go into the filter
     * as given, while the platform's builder resolves the fields through the entity type.
     */
    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreEmpty) {
        this.condition = condition;
        this.ignoreEmpty = ignoreEmpty;
    }

    public QFilter buildFilter(boolean withBaseFilter) {
        StringBuilder text = new StringBuilder();
        QFilter result = null;
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (SimpleFilterRow row : rows) {
            if (row == null || row.getFieldName() == null || row.getFieldName().isEmpty()) {
                continue;
            }
            String op = normalize(row.getCompareType());
            List<Object> values = row.getValue() == null ? new ArrayList<>() : row.getValue();
            boolean noValue = op.startsWith("is ");
            if (!noValue && values.isEmpty() && ignoreEmpty) {
                continue;
            }
            boolean or = "or".equalsIgnoreCase(row.getLogic());
            if (text.length() > 0) {
                text.append(or ? " OR " : " AND ");
            }
            text.append(nz(row.getLeftBracket())).append(row.getFieldName()).append(' ').append(op);
            if (!noValue) {
                text.append(' ').append(valueText(op, values));
            }
            text.append(nz(row.getRightBracket()));

            Object qValue = noValue ? null : (op.endsWith("in") ? new ArrayList<>(values) : (values.isEmpty() ? null : values.get(0)));
            QFilter f = new QFilter(row.getFieldName(), op, qValue);
            result = result == null ? f : (or ? result.or(f) : result.and(f));
        }
        filterString = text.toString();
        return result;
    }

    public String getFilterString() {
        return filterString;
    }

    private static String normalize(String op) {
        if (op == null || op.trim().isEmpty()) {
            return "=";
        }
        return op.trim().toLowerCase().replaceAll("\\s+", " ");
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String valueText(String op, List<Object> values) {
        if (op.endsWith("in")) {
            List<String> parts = new ArrayList<>();
            for (Object v : values) {
                parts.add(one(v));
            }
            return "(" + String.join(",", parts) + ")";
        }
        return values.isEmpty() ? "''" : one(values.get(0));
    }

    private static String one(Object v) {
        if (v instanceof Number || v instanceof Boolean) {
            return String.valueOf(v);
        }
        if (v instanceof Collection) {
            return String.valueOf(v);
        }
        return "'" + (v == null ? "" : String.valueOf(v).replace("'", "''")) + "'";
    }
}
