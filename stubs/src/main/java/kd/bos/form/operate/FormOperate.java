// Stand-in for the host platform: an operation run from a form: its key, its type (what it does:
// save, newentry, ...), the entry it works on, its options and, on a list, the focused row.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;

public class FormOperate {

    private final String operateKey;
    private final String type;
    private final String entryKey;
    private final OperateOption option;
    private final ListSelectedRow listFocusRow;

    public FormOperate(String operateKey, String type, String entryKey, OperateOption option,
                       ListSelectedRow listFocusRow) {
        this.operateKey = operateKey;
        this.type = type;
        this.entryKey = entryKey;
        this.option = option;
        this.listFocusRow = listFocusRow;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }
}
