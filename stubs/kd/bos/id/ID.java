/** Stand-in for the platform's kd.bos.id.ID: ids unique across all entities of the store. */
package kd.bos.id;

import stub.MemoryStore;

public class ID {
    public static long genLongId() {
        return MemoryStore.nextId();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
