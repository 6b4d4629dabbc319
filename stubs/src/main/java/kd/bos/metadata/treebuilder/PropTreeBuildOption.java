// Stand-in for the host platform: which properties a property tree shows (by default only the
// physical ones: those with a storage alias).
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {

    private boolean onlyPhysicsField = true;

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }
}
