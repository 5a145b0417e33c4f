/* Stand-in for the platform (not part of the permission module): a multi-language text property; its texts are
   rows of the entity's "_l" table (one per language), the entity's own column, where there is one, holds a
   default text. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.sql.Types;

public class DynamicLocaleProperty extends DynamicSimpleProperty {

    public DynamicLocaleProperty(String name, String alias) {
        super(name, alias, Types.NVARCHAR);
    }
}
