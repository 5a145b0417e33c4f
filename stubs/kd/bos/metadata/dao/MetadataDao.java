/* Stand-in for the platform (not part of the permission module): reads design metadata. Ids and numbers
   come from t_meta_entitydesign / t_meta_formdesign; an entity's runtime metadata is built from its runtime
   entity type (EntityMetadataCache). */
package kd.bos.metadata.dao;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    private MetadataDao() {
    }

    /** The design id of the original (not extension) design with this number; empty when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        String table = category == MetaCategory.Form ? "t_meta_formdesign" : "t_meta_entitydesign";
        String id = DB.query(DBRoute.meta, "select fid from " + table + " where fnumber = ? order by ftype",
                new Object[] {number}, rs -> rs.next() ? rs.getString(1) : null);
        return id == null ? "" : id;
    }

    /** The runtime metadata of an entity design; null when the id or its entity is unknown. */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        if (category != MetaCategory.Entity) {
            return null;
        }
        String number = DB.query(DBRoute.meta, "select fnumber from t_meta_entitydesign where fid = ?",
                new Object[] {id}, rs -> rs.next() ? rs.getString(1) : null);
        if (number == null) {
            return null;
        }
        MainEntityType type;
        try {
            type = EntityMetadataCache.getDataEntityType(number);
        } catch (RuntimeException e) {
            return null;
        }
        return type == null ? null : new EntityMetadata(id, type);
    }
}
