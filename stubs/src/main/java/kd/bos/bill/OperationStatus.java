// Stand-in for the host platform: whether a form opens to add new data or to edit existing data.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT
}
