/*
 * Holds the import instances of one run and saves their parsed records. A subclass fills
 * exImportList through setExImportList during construction. executeSave then reads dynMaps,
 * looking up the records filed under each import's key.
 */
package kd.data.idi.export;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.data.idi.engine.SchemaExecutorLogger;

public abstract class DynamicExImportProcessor {

    /*子分录，子单据类数据主键*/
    protected final Map<String, Map<Object, DynamicObject>> dynMaps = new LinkedHashMap<>();
    /*子单据*/
    protected final List<DynamicExImport> exImportList = new ArrayList<>();

    protected final Object[] primaryKeyValues;

    public DynamicExImportProcessor(Object[] primaryKeyValues) {
        this.primaryKeyValues = primaryKeyValues;
        // setExImportList is called from the constructor before any subclass constructor body
        // runs, so it must not depend on fields that body sets.
        init();
    }

    protected final void init() {
        setExImportList(this.exImportList);
    }

    protected abstract void setExImportList(List<DynamicExImport> exImports);

    /**
     * 保存第一个有待导入数据的元数据
     *
     * @return 保存操作结果
     */
    public OperationResult executeSave() {
        // Walks the imports in list order and saves only the first one that is marked byImport and
        // has a map under its key, returning that result at once. A map that is present but empty
        // is still saved, as an empty array.
        for (DynamicExImport exImport : exImportList) {
            try {
                if (exImport.byImport()) {
                    Map<Object, DynamicObject> objectMap = dynMaps.get(exImport.getKey());
                    if (objectMap != null) {
                        Collection<DynamicObject> values = objectMap.values();
                        OperationResult operationResult =
                                OperationServiceHelper.executeOperate("save", exImport.getEntityName(),
                                        values.toArray(new DynamicObject[0]), OperateOption.create());
                        return operationResult;
                    }
                }
            } catch (Exception ex) {
                SchemaExecutorLogger.error("import schema save error", ex);
                throw new KDBizException(
                        String.format(ResManager.loadKDString("%1$s:保存数据失败，%2$s。",
                                "DynamicExImportProcessor_0", "data-idi-core"), exImport.getTip(), ex.getMessage()));
            }
        }
        // Reached only when no import qualified, and gives an empty result.
        return new OperationResult();
    }
}
