/**
 * Stand-in engine part (no platform counterpart): loose conversion and comparison of stored values,
 * and resolution of property paths ("a.b.c") through references (an id or a DynamicObject) and
 * entry collections. Field names are matched without regard to case; "x_id" reads x's id.
 */
package stub;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Converts stored values loosely and resolves dotted property paths on DynamicObject records. A
 * whole path that is held as one key is read first. Otherwise each segment goes through raw, where
 * x_id and x stand in for each other, and a reference is followed when it is a held object or a
 * numeric id found by MemoryStore.record. one follows only the first row of an entry collection
 * and gives BROKEN on an empty collection or a missing record, while all fans out over every row
 * and gives an empty list instead. A path ending in .id on a bare id gives that id without a
 * lookup. The converters first turn objects into their primary key and multi-language text into
 * its locale value, and they treat null and blank text as zero, false or null. toDate reads text
 * of ten or more digits as epoch milliseconds and otherwise tries the listed patterns strictly
 * before it throws. looseEquals lets null match zero, false, blank text or "0", and compare puts
 * nulls first.
 */
public final class Values {
    /** Marks a path that ran into a missing reference (getters then give null / 0). */
    public static final Object BROKEN = new Object();
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMdd", "yyyy-MM", "yyyy"};

    private Values() {
    }

    // ---- path resolution ----

    /** The field as held, without defaults: x_id gives x's id, x falls back to a held x_id. */
    public static Object raw(DynamicObject obj, String key) {
        Map<String, Object> f = obj.stubFields();
        String k = key.trim().toLowerCase();
        if (f.containsKey(k)) {
            return f.get(k);
        }
        if (k.endsWith("_id") && f.containsKey(k.substring(0, k.length() - 3))) {
            return idOf(f.get(k.substring(0, k.length() - 3)));
        }
        return f.get(k + "_id");
    }

    /** One value at the path: BROKEN when a reference on the way is missing. */
    public static Object one(DynamicObject obj, String path) {
        String p = path.trim().toLowerCase();
        if (obj.stubFields().containsKey(p)) {
            return obj.stubFields().get(p);
        }
        int dot = p.indexOf('.');
        if (dot < 0) {
            return raw(obj, p);
        }
        Object head = raw(obj, p.substring(0, dot));
        String rest = p.substring(dot + 1);
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) head;
            return rows.isEmpty() ? BROKEN : one(rows.get(0), rest);
        }
        DynamicObject next = deref(head, rest);
        if (next == null) {
            return "id".equals(rest) && isId(head) ? toLongObj(head) : BROKEN;
        }
        return one(next, rest);
    }

    /** All values at the path (entry collections fan out), for filters and queries. */
    public static List<Object> all(DynamicObject obj, String path) {
        String p = path.trim().toLowerCase();
        if (obj.stubFields().containsKey(p)) {
            return Collections.singletonList(obj.stubFields().get(p));
        }
        int dot = p.indexOf('.');
        if (dot < 0) {
            return Collections.singletonList(raw(obj, p));
        }
        Object head = raw(obj, p.substring(0, dot));
        String rest = p.substring(dot + 1);
        List<Object> out = new ArrayList<>();
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                out.addAll(all(row, rest));
            }
            return out;
        }
        DynamicObject next = deref(head, rest);
        if (next == null) {
            if ("id".equals(rest) && isId(head)) {
                out.add(toLongObj(head));
            }
            return out;
        }
        return all(next, rest);
    }

    /** The object a reference value points at (a held object, or the stored record of an id). */
    private static DynamicObject deref(Object ref, String rest) {
        if (ref instanceof DynamicObject) {
            return (DynamicObject) ref;
        }
        if (!isId(ref) || "id".equals(rest)) {
            return null;
        }
        return MemoryStore.record(toLong(ref));
    }

    public static boolean isId(Object v) {
        if (v instanceof Number) {
            return true;
        }
        return v instanceof String && ((String) v).trim().matches("-?\\d{1,19}");
    }

    /** A reference compared by its id; a multi-language text by its text. */
    public static Object idOf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    // ---- conversion ----

    public static Long toLongObj(Object v) {
        return toLong(v);
    }

    public static long toLong(Object v) {
        v = idOf(v);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    public static BigDecimal toBigDecimal(Object v) {
        v = idOf(v);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        v = idOf(v);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        if (v == null) {
            return false;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        v = idOf(v);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("\\d{10,}")) {
            return new Date(Long.parseLong(s));
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public static String toText(Object v) {
        v = idOf(v);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Collection || v instanceof Map) {
            return JSON.toJSONString(v);
        }
        return v.toString();
    }

    /** A filter value as a list: a collection, an array or a single value. */
    public static List<Object> asList(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    // ---- comparison ----

    private static boolean isDefaultLike(Object v) {
        if (v instanceof Number) {
            return toBigDecimal(v).signum() == 0;
        }
        if (v instanceof Boolean) {
            return !(Boolean) v;
        }
        return v instanceof String && ("".equals(((String) v).trim()) || "0".equals(((String) v).trim()));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return toBigDecimal(v);
        }
        try {
            return v instanceof String ? new BigDecimal(((String) v).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Loose equality: numbers with numeric text, booleans with "1"/"0", an unset value with a default. */
    public static boolean looseEquals(Object a, Object b) {
        a = idOf(a);
        b = idOf(b);
        if (a == null) {
            return b == null || isDefaultLike(b);
        }
        if (b == null) {
            return "".equals(toText(a).trim());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Object other = a instanceof Boolean ? b : a;
            boolean flag = a instanceof Boolean ? (Boolean) a : (Boolean) b;
            if (other instanceof Boolean || other instanceof Number) {
                return flag == toBoolean(other);
            }
            String s = other.toString().trim();
            return flag ? "1".equals(s) || "true".equalsIgnoreCase(s)
                    : "0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty();
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                Date x = toDate(a);
                Date y = toDate(b);
                return x != null && y != null && x.getTime() == y.getTime();
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        return toText(a).equals(toText(b));
    }

    /** Ordering: nulls first, then numbers, dates, booleans or text as the values allow. */
    public static int compare(Object a, Object b) {
        a = idOf(a);
        b = idOf(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return Long.compare(toDate(a).getTime(), toDate(b).getTime());
            } catch (RuntimeException e) {
                return toText(a).compareTo(toText(b));
            }
        }
        BigDecimal x = number(a instanceof Boolean ? toBigDecimal(a) : a);
        BigDecimal y = number(b instanceof Boolean ? toBigDecimal(b) : b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return toText(a).compareTo(toText(b));
    }
}
