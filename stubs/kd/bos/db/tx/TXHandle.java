/* Stand-in for the platform (not part of the permission module): one use of a transaction; closing the handle that
   began the transaction commits it, or rolls it back when any handle of it was marked for rollback. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.Database;

public class TXHandle implements AutoCloseable {

    /** The transaction itself: its connection and whether it must roll back. */
    static final class Tx {
        final Connection con;
        boolean rollbackOnly;
        boolean done;

        Tx(Connection con) {
            this.con = con;
        }
    }

    private final Tx tx;
    private final boolean owner;
    private boolean closed;

    TXHandle(Tx tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    public void markRollback() {
        tx.rollbackOnly = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (!owner || tx.done) {
            return;
        }
        tx.done = true;
        TX.finished(tx);
        Database.leaveTransaction(tx.con);
        try {
            if (tx.rollbackOnly) {
                tx.con.rollback();
            } else {
                tx.con.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("transaction end failed: " + e.getMessage(), e);
        } finally {
            try {
                tx.con.close();
            } catch (SQLException ignored) {
                // the transaction has already ended
            }
        }
    }
}
