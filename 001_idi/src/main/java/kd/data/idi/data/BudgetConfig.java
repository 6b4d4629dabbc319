/*
 * Holds budget check settings: the amount field to read, plus the text and icon for the detected
 * case and for the not-detected case. Only the amount field names a property, and
 * extractProperties adds just that field to a caller's set.
 */
package kd.data.idi.data;

import java.util.Set;

public class BudgetConfig {

    private String amountField;

    private String detectedText;

    private String detectedIcon;

    private String notDetectedText;

    private String notDetectedIcon;

    public String getAmountField() {
        return amountField;
    }

    public void setAmountField(String amountField) {
        this.amountField = amountField;
    }

    public String getDetectedText() {
        return detectedText;
    }

    public void setDetectedText(String detectedText) {
        this.detectedText = detectedText;
    }

    public String getDetectedIcon() {
        return detectedIcon;
    }

    public void setDetectedIcon(String detectedIcon) {
        this.detectedIcon = detectedIcon;
    }

    public String getNotDetectedText() {
        return notDetectedText;
    }

    public void setNotDetectedText(String notDetectedText) {
        this.notDetectedText = notDetectedText;
    }

    public String getNotDetectedIcon() {
        return notDetectedIcon;
    }

    public void setNotDetectedIcon(String notDetectedIcon) {
        this.notDetectedIcon = notDetectedIcon;
    }

    /**
     * Adds only the amount field to varSet, and only when it is non-null; the texts and icons are
     * never added, and billType is unused.
     */
    public void extractProperties(Set<String> varSet, String billType) {
        if (getAmountField() != null) {
            varSet.add(getAmountField());
        }
    }
}
