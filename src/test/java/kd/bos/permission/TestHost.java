package kd.bos.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;

/**
 * The host's part in the tests: every test starts on empty tables and in a new account, so no row or
 * account-scoped cache entry of an earlier test is seen.
 */
public final class TestHost {

    private static final AtomicLong ACCOUNT = new AtomicLong(1000);

    private TestHost() {
    }

    /** Deletes the rows of every table and sets a request context for the user in a new account. */
    public static void reset(long userId) {
        List<String> tables = DB.query(DBRoute.base,
                "select table_name from information_schema.tables where table_schema = 'PUBLIC'", rs -> {
                    List<String> names = new ArrayList<>();
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                    return names;
                });
        for (String table : tables) {
            DB.execute(DBRoute.base, "delete from " + table);
        }
        RequestContext rc = new RequestContext();
        rc.setAccountId(String.valueOf(ACCOUNT.incrementAndGet()));
        rc.setTenantId("tenant");
        rc.setLang(Lang.zh_CN);
        RequestContext.set(rc);
        as(userId);
    }

    /** Switches the current user, keeping the account. */
    public static void as(long userId) {
        RequestContext rc = RequestContext.get();
        rc.setUserId(String.valueOf(userId));
        RequestContext.set(rc);
    }

    /** Runs one statement with its parameters. */
    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }
}
