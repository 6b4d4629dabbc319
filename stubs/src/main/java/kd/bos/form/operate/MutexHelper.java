// Stand-in for the host platform: data locks for an operation on a record, held in memory by the
// page that took them.
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;

/** The stand-in view frees the lock named in a form's page cache (MUTEX_ENTITY_KEY, MUTEX_OBJ_ID,
 * MUTEX_OPER_KEY) when the form closes. */
public class MutexHelper {

    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    private MutexHelper() {
    }

    /** Takes the lock for the view's page; false, with the reason in failInfo, when another page holds it. */
    public static boolean require(IFormView view, MutexLockInfo lockInfo, StringBuilder failInfo) {
        String owner = view instanceof FormView ? ((FormView) view).getPageId() : String.valueOf(view);
        String lock = lockKey(lockInfo.getEntityKey(), lockInfo.getDataObjId(), lockInfo.getOperationKey());
        String holder = LOCKS.putIfAbsent(lock, owner);
        if (holder == null || holder.equals(owner)) {
            return true;
        }
        failInfo.append(String.format(ResManager.loadKDString("数据（%1$s）正在被其他用户执行“%2$s”操作，请稍后再试。",
                "MutexHelper_0", "bos-form-business"), lockInfo.getDataObjId(), lockInfo.getOperationKey()));
        return false;
    }

    /** Stand-in only: frees the lock. */
    public static void release(String entityKey, String dataObjId, String operationKey) {
        LOCKS.remove(lockKey(entityKey, dataObjId, operationKey));
    }

    private static String lockKey(String entityKey, String dataObjId, String operationKey) {
        return entityKey + "/" + dataObjId + "/" + operationKey;
    }
}
