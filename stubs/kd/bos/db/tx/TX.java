/**
 * Stand-in for the platform's kd.bos.db.tx.TX: required() joins the thread's open transaction or
 * starts one; requiresNew() always starts its own.
 */
package kd.bos.db.tx;

import stub.MemoryStore;

public class TX {
    public static TXHandle required() {
        MemoryStore.Tx open = MemoryStore.currentTx();
        return open != null ? new TXHandle(open, false) : new TXHandle(MemoryStore.beginTx(), true);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(MemoryStore.beginTx(), true);
    }
}
