/* Stand-in for the platform (not part of the permission module): long ids from the database stand-in's in-process sequence. */
package kd.bos.id;

import kd.bos.db.DB;

public final class ID {

    private ID() {
    }

    public static long[] genLongIds(int count) {
        return DB.genLongIds("", count);
    }
}
