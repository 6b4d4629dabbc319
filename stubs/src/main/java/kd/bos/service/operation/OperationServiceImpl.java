// Stand-in for the host platform: runs an operation on data entities: "save" stores them (new
// ids where missing), "delete" removes them from the in-memory store.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.DataStore;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            if ("save".equals(operationKey)) {
                DataStore.save(dataEntities);
            } else if ("delete".equals(operationKey)) {
                for (DynamicObject obj : dataEntities) {
                    DataStore.deleteByPks(obj.getDataEntityType().getName(), new Object[] {obj.getPkValue()});
                }
            } else {
                // Only save and delete run in this stub, without validators or plugins; the
                // platform runs other operations the form defines.
                result.setMessage("operation " + operationKey + " is not supported");
                return result;
            }
        } catch (RuntimeException e) {
            result.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
            return result;
        }
        for (DynamicObject obj : dataEntities) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        result.setSuccess(true);
        return result;
    }
}
