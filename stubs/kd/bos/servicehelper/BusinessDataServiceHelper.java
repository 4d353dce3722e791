/**
 * Stand-in for the platform's kd.bos.servicehelper.BusinessDataServiceHelper: loads copies of whole
 * stored records (the select list is not used to cut them), with order by "f asc|desc", top and
 * pages (pageIndex from 0). Changes to a loaded object show in the store only once it is saved.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import stub.MemoryStore;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return MemoryStore.load(entityName, filters, null, 0, 0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return MemoryStore.load(entityName, filters, orderBy, 0, 0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return MemoryStore.load(entityName, filters, orderBy, 0, top);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        return MemoryStore.load(entityName, filters, orderBy, pageIndex * pageSize, pageSize);
    }

    /** The stored records of these pks, in the pks' order (missing ones left out). */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject obj = loadSingle(pk, type.getName());
            if (obj != null) {
                out.add(obj);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        if (!MemoryStore.exists(entityName, pk)) {
            return null;
        }
        return first(MemoryStore.load(entityName, new QFilter("id", "=", pk).toArray(), null, 0, 1));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(MemoryStore.load(entityName, filters, null, 0, 1));
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    private static DynamicObject first(DynamicObject[] found) {
        return found.length == 0 ? null : found[0];
    }
}
