/**
 * Stand-in for the platform's kd.bos.entity.EntityMetadataCache: any entity name gives a type (the
 * store is schemaless). Its fields are those stored for it, plus the ones declared in the shipped
 * file stub/entity-metadata.json ({entity: {"type": "bill"?, "fields": {name: {"type":
 * "combo|datetime|picture", "regionType", "items": [{"value", "name"}]}}}}) for the few whose metadata the code reads.
 */
package kd.bos.entity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.PictureProp;
import stub.MemoryStore;
import stub.PlainProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static JSONObject metadata;

    public static MainEntityType getDataEntityType(String entityName) {
        if (entityName == null || entityName.trim().isEmpty()) {
            throw new IllegalArgumentException("entity name is empty");
        }
        String key = entityName.trim().toLowerCase();
        return TYPES.computeIfAbsent(key, k -> "bill".equals(declared(k).getString("type"))
                ? new BillEntityType(k) : new MainEntityType(k));
    }

    private static synchronized JSONObject declared(String entity) {
        if (metadata == null) {
            metadata = new JSONObject();
            try (InputStream in = EntityMetadataCache.class.getClassLoader()
                    .getResourceAsStream("stub/entity-metadata.json")) {
                if (in != null) {
                    metadata = JSON.parseObject(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
                }
            } catch (Exception e) {
                throw new IllegalStateException("bad stub/entity-metadata.json", e);
            }
        }
        JSONObject e = metadata.getJSONObject(entity.toLowerCase());
        return e == null ? new JSONObject() : e;
    }

    /** Stub-only: a property of the entity (declared, else guessed from a stored value), or null. */
    public static IDataEntityProperty stubProperty(String entity, String field) {
        String name = field.trim().toLowerCase();
        JSONObject fields = declared(entity).getJSONObject("fields");
        JSONObject decl = fields == null ? null : fields.getJSONObject(name);
        if (decl != null) {
            String type = decl.getString("type");
            if ("combo".equals(type)) {
                List<ValueMapItem> items = new ArrayList<>();
                for (int i = 0; decl.getJSONArray("items") != null && i < decl.getJSONArray("items").size(); i++) {
                    JSONObject item = decl.getJSONArray("items").getJSONObject(i);
                    items.add(new ValueMapItem(item.getString("value"), new LocaleString(item.getString("name"))));
                }
                return new ComboProp(name, items);
            }
            if ("datetime".equals(type)) {
                return new DateTimeProp(name, decl.containsKey("regionType") ? decl.getIntValue("regionType") : 1);
            }
            return "picture".equals(type) ? new PictureProp(name) : new PlainProp(name);
        }
        Map<String, Object> stored = MemoryStore.storedFields(entity);
        if (!stored.containsKey(name)) {
            return null;
        }
        return stored.get(name) instanceof Date ? new DateTimeProp(name, 1) : new PlainProp(name);
    }

    /** Stub-only: all known properties of the entity, declared and stored. */
    public static Map<String, IDataEntityProperty> stubProperties(String entity) {
        Map<String, IDataEntityProperty> out = new LinkedHashMap<>();
        JSONObject fields = declared(entity).getJSONObject("fields");
        List<String> names = new ArrayList<>(fields == null ? new ArrayList<String>() : fields.keySet());
        names.addAll(MemoryStore.storedFields(entity).keySet());
        for (String name : names) {
            out.put(name, stubProperty(entity, name));
        }
        return out;
    }
}
