/**
 * Stand-in for the platform's kd.bos.db.tx.TXHandle: commit() and close() end the transaction when
 * this handle started it (keeping its writes unless marked for rollback, then undoing them); a
 * handle that joined an outer transaction leaves the ending to it, but markRollback() marks it all.
 */
package kd.bos.db.tx;

import stub.MemoryStore;

public class TXHandle implements AutoCloseable {
    private final MemoryStore.Tx tx;
    private final boolean owner;

    TXHandle(MemoryStore.Tx tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    public void markRollback() {
        tx.markRollback();
    }

    public void commit() {
        if (owner) {
            tx.finish(true);
        }
    }

    @Override
    public void close() {
        if (owner) {
            tx.finish(true);
        }
    }
}
