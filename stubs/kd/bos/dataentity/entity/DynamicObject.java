/**
 * Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject: a schemaless record of named
 * fields (names matched without regard to case). Getters follow "a.b.c" paths through references
 * (an id or an object) and convert loosely; unset values read as defaults ("" text, 0, false, empty
 * entry collection created on first use).
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;
import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import stub.MemoryStore;
import stub.Values;

public class DynamicObject implements JSONAware {
    private final DynamicObjectType type;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /**
     * Stub-only: how a JSON argument {"entity": ..., "id": ...} converts to a DynamicObject (fastjson, as the
     * runner converts arguments): the stored record, loaded whole; null when there is none.
     */
    @JSONCreator
    public static DynamicObject stubStored(@JSONField(name = "entity") String entity, @JSONField(name = "id") Object id) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** Stub-only: the live field map, keys in lower case. */
    public Map<String, Object> stubFields() {
        return fields;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        Object id = fields.get("id");
        return id == null ? Long.valueOf(0L) : Values.idOf(id);
    }

    public boolean containsProperty(String name) {
        return Values.raw(this, name) != null || fields.containsKey(name.toLowerCase())
                || type != null && type.getProperty(name) != null;
    }

    public void set(String name, Object value) {
        String k = name.trim().toLowerCase();
        if ("id".equals(k) && Values.isId(value)) {
            value = Values.toLongObj(value);
        }
        if (!fields.containsKey(k)) {
            String base = k.endsWith("_id") ? k.substring(0, k.length() - 3) : null;
            if (base != null && fields.containsKey(base)) {
                k = base;
            } else {
                fields.remove(k + "_id");
            }
        }
        fields.put(k, value);
    }

    public Object get(String path) {
        Object v = Values.one(this, path);
        return v == Values.BROKEN ? null : v;
    }

    public String getString(String path) {
        Object v = Values.one(this, path);
        if (v == Values.BROKEN) {
            return null;
        }
        return v == null ? "" : Values.toText(v);
    }

    public long getLong(String path) {
        Object v = Values.one(this, path);
        return v == Values.BROKEN ? 0L : Values.toLong(v);
    }

    public int getInt(String path) {
        Object v = Values.one(this, path);
        return v == Values.BROKEN ? 0 : Values.toBigDecimal(v).intValue();
    }

    public boolean getBoolean(String path) {
        Object v = Values.one(this, path);
        return v != Values.BROKEN && Values.toBoolean(v);
    }

    public BigDecimal getBigDecimal(String path) {
        Object v = Values.one(this, path);
        return v == Values.BROKEN ? null : Values.toBigDecimal(v);
    }

    public Date getDate(String path) {
        Object v = Values.one(this, path);
        return v == Values.BROKEN ? null : Values.toDate(v);
    }

    public LocaleString getLocaleString(String path) {
        Object v = Values.one(this, path);
        if (v == Values.BROKEN) {
            return null;
        }
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        LocaleString text = new LocaleString(v == null ? "" : Values.toText(v));
        if (path.indexOf('.') < 0) {
            set(path, text); // kept, so changes to the returned text show in the object
        }
        return text;
    }

    /** A held object as is; an id as a copy of the stored record, null when there is none. */
    public DynamicObject getDynamicObject(String path) {
        Object v = Values.one(this, path);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v == Values.BROKEN || v == null || !Values.isId(v) || Values.toLong(v) == 0L) {
            return null;
        }
        return MemoryStore.loadById(Values.toLong(v));
    }

    /** The live entry collection, created empty (and kept) on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object v = Values.one(this, path);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        String k = path.trim().toLowerCase();
        DynamicObjectType rowType = type instanceof MainEntityType
                ? ((MainEntityType) type).getAllEntities().get(k) : new kd.bos.entity.EntityType(k);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, this);
        if (k.indexOf('.') < 0) {
            fields.put(k, rows);
        }
        return rows;
    }

    /** Stub-only: the fields as plain values for printing (references as ids or nested maps). */
    public Map<String, Object> toMap() {
        return toMap(Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
    }

    private Map<String, Object> toMap(java.util.Set<Object> seen) {
        seen.add(this);
        Map<String, Object> out = new LinkedHashMap<>();
        if (fields.containsKey("id")) {
            out.put("id", fields.get("id"));
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            out.put(e.getKey(), printable(e.getValue(), seen));
        }
        seen.remove(this);
        return out;
    }

    private static Object printable(Object v, java.util.Set<Object> seen) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(printable(row, seen));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return seen.contains(o) ? o.getPkValue() : o.toMap(seen);
        }
        return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v;
    }

    @Override
    public String toJSONString() {
        return JSON.toJSONString(toMap());
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
