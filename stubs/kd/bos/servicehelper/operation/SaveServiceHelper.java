/**
 * Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: inserts or updates
 * by id (the object's fields over the stored ones, entry collections replaced whole); objects and
 * entry rows without an id get one, written back into them. A new record without "createtime" gets it.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import stub.MemoryStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        return MemoryStore.save(objects);
    }

    public static void update(DynamicObject[] objects) {
        MemoryStore.save(objects);
    }
}
