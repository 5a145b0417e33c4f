/* Stand-in for the platform (not part of the permission module): starts or joins transactions on a per-thread
   connection of the embedded database. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.Database;

public final class TX {

    private static final ThreadLocal<Deque<TXHandle.Tx>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** Joins the thread's current transaction, or begins one when there is none. */
    public static TXHandle required() {
        TXHandle.Tx current = OPEN.get().peek();
        return current != null ? new TXHandle(current, false) : begin();
    }

    /** Always begins a transaction of its own on a new connection; it ends when this handle is closed. */
    public static TXHandle requiresNew() {
        return begin();
    }

    private static TXHandle begin() {
        Connection con = Database.open();
        try {
            con.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot begin a transaction: " + e.getMessage(), e);
        }
        TXHandle.Tx tx = new TXHandle.Tx(con);
        OPEN.get().push(tx);
        Database.enterTransaction(con);
        return new TXHandle(tx, true);
    }

    static void finished(TXHandle.Tx tx) {
        OPEN.get().removeFirstOccurrence(tx);
    }
}
