/*
 * Holds three configured property names used to reach invoice parameters on a bill.
 * extractProperties collects the non-empty names into a caller's set. achieveEntry joins all three
 * into one script expression on the bill object and asks ScriptUtils which entries it touches,
 * returning one of them. The names must be set before either call, or nothing is added and the
 * expression carries the text null.
 */
package kd.data.idi.data;

import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.ScriptUtils;

public class CustomInvoiceParam {

    private String clientId;

    private String secret;

    private String bxdKey;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getBxdKey() {
        return bxdKey;
    }

    public void setBxdKey(String bxdKey) {
        this.bxdKey = bxdKey;
    }

    /**
     * Adds each non-empty name to varSet and skips null or empty names.
     */
    protected void extractProperties(Set<String> varSet) {
        if (StringUtils.isNotEmpty(clientId)) {
            varSet.add(clientId);
        }
        if (StringUtils.isNotEmpty(secret)) {
            varSet.add(secret);
        }
        if (StringUtils.isNotEmpty(bxdKey)) {
            varSet.add(bxdKey);
        }
    }

    /**
     * For a bill type named bx and names a, b, c, this builds "bx_billObj.a && bx_billObj.b &&
     * bx_billObj.c". It returns the first entry the result set's iterator yields, or null when no
     * entry is found.
     */
    public String achieveEntry(MainEntityType entityType) {
        StringBuilder sb1 = new StringBuilder();
        String sourceBillType = entityType.getName();
        sb1.append(sourceBillType).append("_billObj.").append(clientId).append(" && ");
        sb1.append(sourceBillType).append("_billObj.").append(secret).append(" && ");
        sb1.append(sourceBillType).append("_billObj.").append(bxdKey);
        String entry = sb1.toString();
        Set<String> entries = ScriptUtils.getEntries(entityType, entry, new String[]{sourceBillType});
        return entries.isEmpty() ? null : entries.iterator().next();
    }
}
