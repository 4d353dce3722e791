/**
 * Stand-in engine (no platform counterpart): the records of every entity, kept in memory and
 * schemaless, with ids unique across entities. Records are never changed in place once stored (a
 * save or rollback stores a new object), so readers may hold them without the lock. Loads hand out
 * copies. Writes made inside a transaction (per thread, see kd.bos.db.tx.TX) are logged so that a
 * rollback restores the records as they were.
 */
package stub;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
    private static final Map<String, LinkedHashMap<Long, DynamicObject>> RECORDS = new HashMap<>();
    private static final Map<Long, String> ENTITY_OF = new HashMap<>();
    private static final Map<String, Integer> NUMBERS = new HashMap<>();
    private static final ThreadLocal<Deque<Tx>> TXS = ThreadLocal.withInitial(ArrayDeque::new);
    private static long lastId = 1_000_000_000_000L;

    private MemoryStore() {
    }

    /** Forgets every record and code-rule counter (ids keep growing). */
    public static synchronized void clear() {
        RECORDS.clear();
        ENTITY_OF.clear();
        NUMBERS.clear();
    }

    /**
     * Puts a record as given in request data: fields by name, "id" kept if given else a new one;
     * a reference field holds the id of its record; a list of maps is an entry collection. Returns the id.
     */
    public static synchronized long seed(String entity, Map<String, Object> record) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(obj, record);
        return put(obj, false);
    }

    private static void fill(DynamicObject obj, Map<String, Object> record) {
        for (Map.Entry<String, Object> e : record.entrySet()) {
            Object v = e.getValue();
            String key = e.getKey().trim().toLowerCase();
            if (v instanceof List && ((List<?>) v).stream().allMatch(x -> x instanceof Map)) {
                DynamicObjectType rowType = obj.getDataEntityType() instanceof MainEntityType
                        ? ((MainEntityType) obj.getDataEntityType()).getAllEntities().get(key) : new EntityType(key);
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType, obj);
                for (Object row : (List<?>) v) {
                    DynamicObject r = new DynamicObject(rowType);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) row;
                    fill(r, map);
                    rows.add(r);
                }
                v = rows;
            } else if (v instanceof List) {
                v = new ArrayList<>((List<?>) v);
            } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
                v = ((Number) v).longValue();
            }
            obj.set(key, v);
        }
    }

    public static synchronized long nextId() {
        return ++lastId;
    }

    /** The next code-rule number of the entity (a counter per entity). */
    public static synchronized String nextNumber(String entity) {
        String key = entity.trim().toLowerCase();
        int n = NUMBERS.merge(key, 1, Integer::sum);
        return String.format("%s-%06d", key.toUpperCase(), n);
    }

    // ---- reads ----

    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        return RECORDS.computeIfAbsent(entity.trim().toLowerCase(), k -> new LinkedHashMap<Long, DynamicObject>());
    }

    /** The stored record with this id, of whatever entity (read only), or null. */
    public static synchronized DynamicObject record(long id) {
        String entity = ENTITY_OF.get(id);
        return entity == null ? null : table(entity).get(id);
    }

    /** A copy of the stored record with this id, or null. */
    public static DynamicObject loadById(long id) {
        DynamicObject rec = record(id);
        return rec == null ? null : copy(rec, rec.getDataEntityType());
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return Values.isId(Values.idOf(pk)) && table(entity).containsKey(Values.toLong(pk));
    }

    /** Field names stored for the entity, each with a value seen (null if only nulls were). */
    public static synchronized Map<String, Object> storedFields(String entity) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (DynamicObject rec : table(entity).values()) {
            for (Map.Entry<String, Object> e : rec.stubFields().entrySet()) {
                if (out.get(e.getKey()) == null) {
                    out.put(e.getKey(), e.getValue());
                }
            }
        }
        return out;
    }

    /** The stored records (read only) matching all filters, in the order asked ("f asc, g desc"). */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        if (entity == null || entity.trim().isEmpty()) {
            return out;
        }
        for (DynamicObject rec : table(entity).values()) {
            boolean ok = true;
            for (int i = 0; ok && filters != null && i < filters.length; i++) {
                ok = filters[i] == null || filters[i].stubTest(rec);
            }
            if (ok) {
                out.add(rec);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = (a, b) -> 0;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
                Comparator<DynamicObject> c = (a, b) -> Values.compare(value(a, words[0]), value(b, words[0]));
                order = order.thenComparing(desc ? c.reversed() : c);
            }
            out.sort(order);
        }
        return out;
    }

    private static Object value(DynamicObject obj, String path) {
        Object v = Values.one(obj, path);
        return v == Values.BROKEN ? null : v;
    }

    /** Copies of the matching records, from start, at most limit of them (limit <= 0: all). */
    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int start, int limit) {
        List<DynamicObject> found = find(entity, filters, orderBy);
        int from = Math.min(Math.max(start, 0), found.size());
        int to = limit > 0 ? Math.min(found.size(), from + limit) : found.size();
        DynamicObject[] out = new DynamicObject[to - from];
        for (int i = from; i < to; i++) {
            out[i - from] = copy(found.get(i), found.get(i).getDataEntityType());
        }
        return out;
    }

    /**
     * Plain rows of the matching records keyed by the select names ("a", "ref.field", "a as b");
     * a select through an entry gives one row per entry row.
     */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> columns = columns(select);
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (DynamicObject rec : find(entity, filters, orderBy)) {
            String entry = null;
            for (String[] col : columns) {
                int dot = col[0].indexOf('.');
                if (entry == null && dot > 0 && Values.raw(rec, col[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = col[0].substring(0, dot).toLowerCase();
                }
            }
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll((DynamicObjectCollection) Values.raw(rec, entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                if (top > 0 && out.size() >= top) {
                    return out;
                }
                DynamicObject row = new DynamicObject(type);
                for (String[] col : columns) {
                    boolean inEntry = entry != null && col[0].toLowerCase().startsWith(entry + ".");
                    Object v = !inEntry ? value(rec, col[0])
                            : entryRow == null ? null : value(entryRow, col[0].substring(entry.length() + 1));
                    row.stubFields().put(col[1], plain(v));
                }
                out.add(row);
            }
        }
        return out;
    }

    /** The select list as {path, key} pairs, names trimmed, "a as b" keyed b. */
    public static List<String[]> columns(String select) {
        List<String[]> out = new ArrayList<>();
        for (String part : (select == null ? "" : select).split(",")) {
            String[] as = part.trim().split("(?i)\\s+as\\s+");
            if (!as[0].trim().isEmpty()) {
                out.add(new String[]{as[0].trim(), (as.length > 1 ? as[1] : as[0]).trim().toLowerCase()});
            }
        }
        return out;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v instanceof DynamicObject || v instanceof LocaleString ? Values.idOf(v) : v;
    }

    // ---- writes ----

    /** Inserts or updates (by id) each object; new objects and entry rows get ids. Returns the pks. */
    public static synchronized Object[] save(DynamicObject[] objects) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : objects == null ? new DynamicObject[0] : objects) {
            if (obj != null) {
                pks.add(put(obj, true));
            }
        }
        return pks.toArray();
    }

    private static long put(DynamicObject obj, boolean logged) {
        String entity = obj.getDataEntityType().getName().toLowerCase();
        long id = Values.toLong(obj.getPkValue());
        if (id == 0L) {
            id = nextId();
            obj.set("id", id);
        }
        lastId = Math.max(lastId, id);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject given = copy(obj, type);
        DynamicObject previous = table(entity).get(id);
        DynamicObject stored = given;
        if (previous != null) {
            stored = copy(previous, type);
            for (Map.Entry<String, Object> e : given.stubFields().entrySet()) {
                stored.set(e.getKey(), e.getValue());
            }
        } else if (logged && !stored.stubFields().containsKey("createtime")) {
            stored.set("createtime", new Date());
        }
        table(entity).put(id, stored);
        ENTITY_OF.put(id, entity);
        if (logged) {
            log(entity, id, previous);
        }
        return id;
    }

    /** Deletes the records with these ids; returns how many there were. */
    public static synchronized int delete(String entity, Collection<?> ids) {
        int count = 0;
        for (Object pk : ids) {
            if (!Values.isId(Values.idOf(pk))) {
                continue;
            }
            long id = Values.toLong(pk);
            DynamicObject previous = table(entity).remove(id);
            if (previous != null) {
                ENTITY_OF.remove(id);
                log(entity, id, previous);
                count++;
            }
        }
        return count;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject rec : find(entity, filters, null)) {
            ids.add(rec.getPkValue());
        }
        return delete(entity, ids);
    }

    /** A deep copy typed as given; entry rows without an id get one (also in the source row). */
    private static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject dst = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.stubFields().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), dst);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row != null) {
                        if (Values.toLong(row.getPkValue()) == 0L) {
                            row.set("id", nextId());
                        }
                        rows.add(copy(row, row.getDataEntityType()));
                    }
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            } else if (v instanceof LocaleString) {
                v = LocaleString.fromMap((LocaleString) v);
            } else if (v instanceof List) {
                v = new ArrayList<>((List<?>) v);
            } else if (v instanceof Map) {
                v = new LinkedHashMap<>((Map<?, ?>) v);
            }
            dst.stubFields().put(e.getKey(), v);
        }
        return dst;
    }

    // ---- transactions ----

    /** A transaction of one thread: the writes made in it, undone by a rollback. */
    public static final class Tx {
        private final List<Object[]> undo = new ArrayList<>();
        private boolean rollbackOnly;
        private boolean done;

        public void markRollback() {
            rollbackOnly = true;
        }

        /** Ends the transaction: keeps its writes, or undoes them if asked to or marked for rollback. */
        public void finish(boolean commit) {
            if (done) {
                return;
            }
            done = true;
            TXS.get().removeIf(t -> t == this);
            if (commit && !rollbackOnly) {
                return;
            }
            synchronized (MemoryStore.class) {
                for (int i = undo.size() - 1; i >= 0; i--) {
                    String entity = (String) undo.get(i)[0];
                    Long id = (Long) undo.get(i)[1];
                    DynamicObject previous = (DynamicObject) undo.get(i)[2];
                    if (previous == null) {
                        table(entity).remove(id);
                        ENTITY_OF.remove(id);
                    } else {
                        table(entity).put(id, previous);
                        ENTITY_OF.put(id, entity);
                    }
                }
            }
        }
    }

    /** The innermost open transaction of this thread, or null. */
    public static Tx currentTx() {
        return TXS.get().peek();
    }

    public static Tx beginTx() {
        Tx tx = new Tx();
        TXS.get().push(tx);
        return tx;
    }

    private static void log(String entity, long id, DynamicObject previous) {
        Tx tx = currentTx();
        if (tx != null) {
            tx.undo.add(new Object[]{entity, id, previous});
        }
    }
}
