/* Stand-in for the platform (not part of the permission module): a property of an entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    /** The database column of the property; empty when the property is not stored. */
    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();
}
