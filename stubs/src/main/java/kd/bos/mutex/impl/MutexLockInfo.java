// Stand-in for the host platform: what a data mutex lock is asked for (the data id, its entity,
// the operation).
package kd.bos.mutex.impl;

public class MutexLockInfo {

    private final String dataObjId;
    private final String entityKey;
    private final String operationKey;

    /** groupId, netCtrlId, strict and clientId are not used by the stand-in. */
    public MutexLockInfo(String dataObjId, String groupId, String netCtrlId, String entityKey, String operationKey,
                         boolean strict, String clientId) {
        this.dataObjId = dataObjId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
