/* Stand-in for the platform (not part of the permission module): the one embedded H2 database behind every route,
   created on first use from the schema resources, and the connections of the transactions open on each thread. */
package kd.bos.db;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.h2.tools.RunScript;

public final class Database {

    private static final String URL = "jdbc:h2:mem:platform;DB_CLOSE_DELAY=-1";
    private static final String[] SCHEMAS = {"sql/platform-schema.sql", "sql/perm-schema.sql"};
    private static final ThreadLocal<Deque<Connection>> TX_CONNECTIONS = ThreadLocal.withInitial(ArrayDeque::new);
    private static volatile boolean created;

    private Database() {
    }

    /** Opens a new connection (auto-commit on); the first call creates the tables. */
    public static Connection open() {
        try {
            if (!created) {
                create();
            }
            return DriverManager.getConnection(URL);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the database: " + e.getMessage(), e);
        }
    }

    private static synchronized void create() throws SQLException {
        if (created) {
            return;
        }
        try (Connection con = DriverManager.getConnection(URL)) {
            for (String schema : SCHEMAS) {
                try (InputStream in = Database.class.getClassLoader().getResourceAsStream(schema)) {
                    if (in == null) {
                        throw new IllegalStateException("schema resource not found: " + schema);
                    }
                    RunScript.execute(con, new InputStreamReader(in, StandardCharsets.UTF_8));
                } catch (java.io.IOException e) {
                    throw new IllegalStateException("cannot read " + schema, e);
                }
            }
        }
        created = true;
    }

    /** Makes {@code con} the connection of the current thread's innermost transaction. */
    public static void enterTransaction(Connection con) {
        TX_CONNECTIONS.get().push(con);
    }

    /** Ends the use of {@code con} as a transaction connection of the current thread. */
    public static void leaveTransaction(Connection con) {
        TX_CONNECTIONS.get().removeFirstOccurrence(con);
    }

    /** The connection of the current thread's innermost transaction, or null outside any transaction. */
    static Connection transactionConnection() {
        return TX_CONNECTIONS.get().peek();
    }
}
