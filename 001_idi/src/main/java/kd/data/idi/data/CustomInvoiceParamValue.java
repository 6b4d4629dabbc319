/*
 * Holds the three invoice parameter values read from a bill, together with the entry row they came
 * from. isEmpty reports whether all three values are missing. toString prints every field for
 * display.
 */
package kd.data.idi.data;

import kd.bos.util.StringUtils;

public class CustomInvoiceParamValue {


    /**
     * 发票分录行号
     */
    private int entryRowIndex = -2;

    private String clientIdValue;

    private String secretValue;

    private String bxdKeyValue;

    /**
     * The only constructor always sets entryRowIndex, so the field's -2 initializer is replaced on
     * every construction.
     */
    public CustomInvoiceParamValue(int entryRowIndex, String clientIdValue, String secretValue, String bxdKeyValue) {
        this.entryRowIndex = entryRowIndex;
        this.clientIdValue = clientIdValue;
        this.secretValue = secretValue;
        this.bxdKeyValue = bxdKeyValue;
    }

    public int getEntryRowIndex() {
        return entryRowIndex;
    }

    public void setEntryRowIndex(int entryRowIndex) {
        this.entryRowIndex = entryRowIndex;
    }

    public String getClientIdValue() {
        return clientIdValue;
    }

    public void setClientIdValue(String clientIdValue) {
        this.clientIdValue = clientIdValue;
    }

    public String getSecretValue() {
        return secretValue;
    }

    public void setSecretValue(String secretValue) {
        this.secretValue = secretValue;
    }

    public String getBxdKeyValue() {
        return bxdKeyValue;
    }

    public void setBxdKeyValue(String bxdKeyValue) {
        this.bxdKeyValue = bxdKeyValue;
    }

    /**
     * True only when all three values are null or empty; a single non-empty value, such as a
     * client id alone, makes it false.
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(clientIdValue) && StringUtils.isEmpty(secretValue) && StringUtils.isEmpty(bxdKeyValue);
    }

    @Override
    public String toString() {
        // Prints the row index and all three values wrapped in single quotes; a null value prints
        // as 'null', which looks the same as the literal text null.
        return "CustomInvoiceParamValue{" + "entryRowIndex=" + entryRowIndex + ", clientIdValue='" + clientIdValue + '\'' + ", secretValue='" + secretValue + '\''
                + ", bxdKeyValue='" + bxdKeyValue + '\'' + '}';
    }
}
