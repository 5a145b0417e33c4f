/* Stand-in for the platform (not part of the permission module): runs an entity operation; "save" and "delete" act
   on the tables, any other operation is reported as failed. Failures come back in the result, not as exceptions. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.impl.OrmMapping;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            for (DynamicObject o : dataEntities) {
                if (!o.getDataEntityType().getName().equalsIgnoreCase(entityName)) {
                    throw new KDBizException("The object is not of entity " + entityName);
                }
            }
            List<Object> ids;
            // Only save and delete are handled, and they write straight to the tables with no
            // validators or operation plug-ins; the platform runs whatever operation the entity's
            // metadata defines for the key.
            if ("save".equals(operationKey)) {
                ids = OrmEngine.save(dataEntities);
            } else if ("delete".equals(operationKey)) {
                ids = new ArrayList<>();
                for (DynamicObject o : dataEntities) {
                    ids.add(o.getPkValue());
                }
                OrmEngine.delete(OrmMapping.get(entityName), ids);
            } else {
                throw new KDBizException("Operation " + operationKey + " is not supported on " + entityName);
            }
            result.setSuccess(true);
            result.getSuccessPkIds().addAll(ids);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            result.getAllErrorInfo().add(new OperateErrorInfo(operationKey, "Error", e.getMessage()));
        }
        return result;
    }
}
