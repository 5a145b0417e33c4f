/* Stand-in for the platform (not part of the permission module): a field of an entity's metadata; the
   subclass tells the field kind (text, integer, decimal, date, check box, combo, base data, org,
   multi-select base data). */
package kd.bos.metadata.entity.commonfield;

import java.sql.Types;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;

public class Field<T> extends EntityItem<T> {
    public Field(String key, T property) {
        super(key, property);
    }

    /** The field item that describes a runtime property. */
    public static Field<?> of(IDataEntityProperty p) {
        String key = p.getName();
        if (p instanceof OrgProp) {
            return new OrgField(key, (OrgProp) p);
        }
        if (p instanceof BasedataProp) {
            return new BasedataField(key, (BasedataProp) p);
        }
        if (p instanceof MulBasedataProp) {
            return new MulBasedataField(key, (MulBasedataProp) p);
        }
        if (p instanceof ComboProp) {
            return new ComboField(key, p);
        }
        if (p instanceof DynamicProperty || p instanceof ISimpleProperty) {
            switch (p instanceof DynamicProperty ? ((DynamicProperty) p).getDbType() : ((ISimpleProperty) p).getDbType()) {
                case Types.BIGINT:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return new IntegerField(key, p);
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                    return new DecimalField(key, p);
                case Types.DATE:
                case Types.TIMESTAMP:
                    return new DateTimeField(key, p);
                case Types.BOOLEAN:
                case Types.BIT:
                    return new CheckBoxField(key, p);
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.CLOB:
                case Types.LONGVARCHAR:
                    return new TextField(key, p);
                default:
                    break;
            }
        }
        return new Field<>(key, p);
    }
}
