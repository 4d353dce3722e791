/** Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: deletes stored records. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import stub.MemoryStore;

public class DeleteServiceHelper {
    public static void delete(IDataEntityType type, Object[] pks) {
        MemoryStore.delete(type.getName(), Arrays.asList(pks == null ? new Object[0] : pks));
    }

    /** Deletes the records matching the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return MemoryStore.delete(entityName, filters);
    }
}
