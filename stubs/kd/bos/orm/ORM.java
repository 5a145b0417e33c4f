/* Stand-in for the platform (not part of the permission module): ORM utilities (id generation). */
package kd.bos.orm;

import kd.bos.db.DB;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** A new string id from the database stand-in's sequence. */
    public String genStringId(String entityName) {
        return DB.genStringIds(entityName, 1)[0];
    }
}
