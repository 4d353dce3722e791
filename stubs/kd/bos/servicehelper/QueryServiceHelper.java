/**
 * Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper: plain rows keyed by the
 * select names (trimmed; "a as b"; "ref.field" paths followed), as DynamicObjects or as a DataSet.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import stub.MemoryStore;
import stub.StoreDataSet;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return MemoryStore.query(entityName, selectFields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return MemoryStore.query(entityName, selectFields, filters, orderBy, 0);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = MemoryStore.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return MemoryStore.exists(entityName, pk);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.find(entityName, filters, null).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, 0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy, int top) {
        List<String> names = new ArrayList<>();
        for (String[] column : MemoryStore.columns(selectFields)) {
            names.add(column[1]);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : MemoryStore.query(entityName, selectFields, filters, orderBy, top)) {
            Object[] values = new Object[names.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.stubFields().get(names.get(i));
            }
            rows.add(values);
        }
        return new StoreDataSet(names, rows);
    }
}
