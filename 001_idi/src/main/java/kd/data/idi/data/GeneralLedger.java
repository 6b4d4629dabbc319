/*
 * Describes how a bill links to general-ledger data: a start condition, the bill's organization
 * field, a book type, a currency, an account and account views, and an accounting dimension type
 * along with the bill property that holds its value. Besides plain accessors, extractProperties
 * reports which bill fields this setup reads by combining the org field, fieldNumber and the
 * properties used by the start condition.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Set;

/**
 * 描述：
 * 总账对象
 */
public class GeneralLedger {

    /**
     * 初始过滤条件
     */
    private IDICondition startCondition;

    /**
     * 业务表对应的组织字段
     */
    private String orgField;

    /**
     * 账簿类型
     */
    private Long bookTypeId;

    /**
     * 币别
     */
    private Long currencyId;

    /**
     * Bill field name that extractProperties adds to the needed properties when it is set.
     */
    private String fieldNumber;

    /**
     * 科目
     */
    private Long accountId;
    private List<Long> accountViewIds;

    /**
     * 核算维度
     */
    private Long asstactTypeId;

    /**
     * 核算维度值对应的 单据动态属性
     */
    private String asstactTypeFlexField;

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public String getOrgField() {
        return orgField;
    }

    public void setOrgField(String orgField) {
        this.orgField = orgField;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public List<Long> getAccountViewIds() {
        return accountViewIds;
    }

    public void setAccountViewIds(List<Long> accountViewIds) {
        this.accountViewIds = accountViewIds;
    }

    public Long getAsstactTypeId() {
        return asstactTypeId;
    }

    public void setAsstactTypeId(Long asstactTypeId) {
        this.asstactTypeId = asstactTypeId;
    }

    public String getAsstactTypeFlexField() {
        return asstactTypeFlexField;
    }

    public void setAsstactTypeFlexField(String asstactTypeFlexField) {
        this.asstactTypeFlexField = asstactTypeFlexField;
    }

    /**
     * Adds the org field and fieldNumber to the caller's varSet when they are non-null, then the
     * start condition's properties. The condition receives billType both as the prefix source and
     * as the only entry of its bill type array, so a script yields variables of this one bill
     * only.
     */
    public void extractProperties(Set<String> varSet, String billType) {
        if( getOrgField() != null ) {
            varSet.add( getOrgField() );
        }
        if( getFieldNumber() != null ) {
            varSet.add( getFieldNumber() );
        }
        if( getStartCondition() != null ) {
            getStartCondition().extractProperties( varSet, billType, new String[]{ billType } );
        }
    }
}
