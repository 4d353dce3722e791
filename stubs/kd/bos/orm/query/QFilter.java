/**
 * Stand-in for the platform's kd.bos.orm.query.QFilter: "property op value" with the operators
 * = != <> > >= < <= in, not in, like, not like, is null, is not null. and()/or() change this filter in
 * place and return it; the chain is read left to right, each added filter being one group:
 * a.or(b).and(c) is ((a OR b) AND c). Values compare loosely; a reference compares by its id;
 * a path through an entry (e.g. "x.fbasedataid") matches when any row matches.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import stub.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? "" : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /**
     * Reads the JSON form {"property", "cp", "value", "nests": [{"op": "and|or", "filter": {...}}]},
     * which the getters below write; also how the runner makes a filter argument.
     */
    @JSONCreator
    public static QFilter fromJson(@JSONField(name = "property") String property, @JSONField(name = "cp") String cp,
                                   @JSONField(name = "value") Object value, @JSONField(name = "nests") JSONArray nests) {
        QFilter filter = new QFilter(property, cp, value);
        for (int i = 0; nests != null && i < nests.size(); i++) {
            JSONObject nest = nests.getJSONObject(i);
            QFilter inner = nest.getObject("filter", QFilter.class);
            if ("or".equalsIgnoreCase(nest.getString("op"))) {
                filter.or(inner);
            } else {
                filter.and(inner);
            }
        }
        return filter;
    }

    public String getProperty() {
        return property;
    }

    public String getCp() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    @JSONField(name = "nests")
    public List<JSONObject> getNestsJson() {
        List<JSONObject> list = new ArrayList<>();
        for (Object[] nest : nests) {
            list.add(new JSONObject().fluentPut("op", nest[0]).fluentPut("filter", nest[1]));
        }
        return list;
    }

    /** Stub-only: whether the record (or query row) satisfies this filter with its nested ones. */
    public boolean stubTest(DynamicObject record) {
        boolean result = testSelf(record);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).stubTest(record);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject record) {
        List<Object> values = Values.all(record, property);
        if (values.isEmpty()) {
            values.add(null);
        }
        switch (cp) {
            case "is null":
                return values.stream().anyMatch(v -> v == null);
            case "is not null":
                return values.stream().anyMatch(v -> v != null);
            case "!=":
            case "<>":
                return values.stream().noneMatch(v -> Values.looseEquals(v, value));
            case "in":
                return values.stream().anyMatch(v -> Values.asList(value).stream().anyMatch(x -> Values.looseEquals(v, x)));
            case "not in":
                return values.stream().noneMatch(v -> Values.asList(value).stream().anyMatch(x -> Values.looseEquals(v, x)));
            case "like":
                return values.stream().anyMatch(this::like);
            case "not like":
                return values.stream().noneMatch(this::like);
            case "=":
                return values.stream().anyMatch(v -> Values.looseEquals(v, value));
            default:
                return values.stream().anyMatch(this::ordered);
        }
    }

    private boolean like(Object v) {
        if (v == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : Values.toText(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(Values.toText(v)).matches();
    }

    private boolean ordered(Object v) {
        if (v == null && value instanceof Number) {
            v = 0L;
        }
        if (v == null || value == null) {
            return false;
        }
        int c = Values.compare(v, value);
        switch (cp) {
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown operator: " + cp);
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + (cp.contains("null") ? "" : " " + JSON.toJSONString(value)));
        for (Object[] nest : nests) {
            s.insert(0, "(").append(") ").append(((String) nest[0]).toUpperCase()).append(" (").append(nest[1]).append(")");
        }
        return s.toString();
    }
}
