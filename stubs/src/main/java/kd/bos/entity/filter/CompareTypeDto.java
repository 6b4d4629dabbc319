// Stand-in for the host platform: a compare type as a filter column carries it to the filter
// grid: its group and how the value is entered.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CompareTypeDto extends CompareType {

    private static final long serialVersionUID = 1L;

    private boolean multiValue;
    private String valueFormat;
    private int groupId;
    private int inputCtlType;
    private boolean needInput;
    private boolean visible;
    private boolean fieldCompare;
    private boolean relativeDate;

    public CompareTypeDto(String id, LocaleString name, boolean multiValue, String valueFormat, int groupId,
            int inputCtlType, boolean needInput, boolean visible, boolean fieldCompare, boolean relativeDate) {
        super(id, name);
        this.multiValue = multiValue;
        this.valueFormat = valueFormat;
        this.groupId = groupId;
        this.inputCtlType = inputCtlType;
        this.needInput = needInput;
        this.visible = visible;
        this.fieldCompare = fieldCompare;
        this.relativeDate = relativeDate;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setInputCtlType(int inputCtlType) {
        this.inputCtlType = inputCtlType;
    }

    public void setNeedInput(boolean needInput) {
        this.needInput = needInput;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isFieldCompare() {
        return fieldCompare;
    }
}
