/*
 * Holds the outcome tied to one grade rule: the condition text, a float score, the script and
 * color code used for display, and an optional bill control type. hasControl reports whether that
 * control type is one of the two that count as control.
 */
package kd.data.idi.data;

/**
 * 规则级别对应结果
 */
public class GradeItem {

    /**
     * 等级规则
     */
    private String condition;

    /**
     * 评分
     */
    private float grade;

    /**
     * 展示的文案脚本
     */
    private String showScript;

    /**
     * 展示的颜色代码
     */
    private String showColor;

    /**
     * 管控类型
     */
    private BillControlTypeEnum billControl;

    /**
     * Leaves billControl null, so hasControl returns false for items built this way.
     */
    public GradeItem(String condition, float grade, String showScript, String showColor ) {
        this.condition = condition;
        this.grade = grade;
        this.showColor = showColor;
        this.showScript = showScript;
    }

    public GradeItem(String condition, float grade, String showScript, String showColor, BillControlTypeEnum billControl) {
        this.condition = condition;
        this.grade = grade;
        this.showScript = showScript;
        this.showColor = showColor;
        this.billControl = billControl;
    }

    public GradeItem() {
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }

    public void setGrade(float grade) {
        this.grade = grade;
    }

    public float getGrade() {
        return grade;
    }

    public void setShowColor(String showColor) {
        this.showColor = showColor;
    }

    public String getShowColor() {
        return showColor;
    }

    public String getShowScript() {
        return showScript;
    }

    public void setShowScript(String showScript) {
        this.showScript = showScript;
    }

    public BillControlTypeEnum getBillControl() {
        return billControl;
    }

    public void setBillControl(BillControlTypeEnum billControl) {
        this.billControl = billControl;
    }

    public boolean hasControl() {
        // Compares enum constants by identity, which is exact for enums; a null billControl and
        // every other control type give false.
        return BillControlTypeEnum.FORCE == billControl || BillControlTypeEnum.CONFIREM == billControl;
    }

    @Override
    public String toString() {
        return "GradeItem{" +
                "condition='" + condition + '\'' +
                ", grade=" + grade +
                ", showScript='" + showScript + '\'' +
                ", showColor='" + showColor + '\'' +
                ", billControl=" + billControl +
                '}';
    }
}
