/* Stand-in for the platform (not part of the permission module): the element types of a domain model.
   A model type is known when some form or entity design in t_meta_formdesign / t_meta_entitydesign uses
   it; every model offers the field kinds of the stand-in's entity metadata (kd.bos.metadata.entity). */
package kd.bos.metadata.domainmodel;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;

public class DomainModelType {
    private final Map<String, ElementType> elementTypes = new LinkedHashMap<>();

    private DomainModelType() {
        add(TextField.class, "Text");
        add(IntegerField.class, "Integer");
        add(DecimalField.class, "Decimal");
        add(DateTimeField.class, "Date and time");
        add(CheckBoxField.class, "Check box");
        add(ComboField.class, "Combo");
        add(BasedataField.class, "Base data");
        add(OrgField.class, "Organization");
        add(MulBasedataField.class, "Multi-select base data");
    }

    private void add(Class<?> cls, String name) {
        elementTypes.put(cls.getSimpleName(), new ElementType(cls.getName(), new LocaleString(name)));
    }

    public static DomainModelType getDomainModelType(String modelType, boolean withExtensions) {
        Boolean used = modelType == null ? Boolean.FALSE : DB.query(DBRoute.meta,
                "select 1 from t_meta_formdesign where fmodeltype = ? union all select 1 from t_meta_entitydesign where fmodeltype = ?",
                new Object[] {modelType, modelType}, rs -> rs.next());
        if (!Boolean.TRUE.equals(used)) {
            throw new KDBizException("Domain model type not found: " + modelType);
        }
        return new DomainModelType();
    }

    public Map<String, ElementType> getElementTypes() {
        return elementTypes;
    }
}
