/* Stand-in for the platform (not part of the permission module): an entity type that joins other entity types. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class QueryEntityType extends MainEntityType {

    private final List<MainEntityType> joined = new ArrayList<>();

    public QueryEntityType(String name, String table) {
        super(name, table);
    }

    public List<MainEntityType> getAllJoinEntityType() {
        return joined;
    }
}
