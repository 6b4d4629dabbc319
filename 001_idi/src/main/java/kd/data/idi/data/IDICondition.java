/*
 * Wraps one filter condition, given either as a configured FilterCondition with its expression
 * forms and description, or as a script. extractProperties finds which bill properties the
 * condition reads. A non-empty script takes priority and its variables are parsed; otherwise the
 * field names of the filter rows are taken. The static helpers read FilterCondition rows and add
 * field names to a set the caller owns.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.ScriptFormIdHandler;

/**
 * 描述：
 * 过滤条件
 */
public class IDICondition {

    /**
     * 条件对象
     */
    private FilterCondition filterCondition;
    /**
     * 过滤器表达式
     */
    private String expression;
    private String exprTran;
    private LocaleString description = new LocaleString( "zh_CN", "" );

    /**
     * 脚本参数
     */
    private String script;

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    /**
     * Adds the field name of every filter row; a null condition adds nothing.
     */
    static void extractSrcProperties(Set<String> varSet, FilterCondition filterCondition) {
        if( filterCondition == null )
            return;
        // 单据过滤条件
        List<SimpleFilterRow> rows = filterCondition.getFilterRow();
        for (SimpleFilterRow filterRow : rows) {
            varSet.add( filterRow.getFieldName() );
        }
    }

    /**
     * Only rows using the field-equal comparison count. Their first filter value holds the name of
     * the field being compared to, and that name is added. Such rows need a non-empty value list
     * whose first value is a String, or the get or the cast throws.
     */
    static void extractFieldEqualProperties(Set<String> varSet, FilterCondition filterCondition) {
        if( filterCondition == null )
            return;
        // 单据过滤条件
        List<SimpleFilterRow> rows = filterCondition.getFilterRow();
        for (SimpleFilterRow filterRow : rows) {
            if( CompareTypeEnum.FIELDEQUAL.getId().equals( filterRow.getCompareType() ) ) {
                String srcPropName = (String) ((FilterValue) filterRow.getValue().get(0)).getValue();
                varSet.add( srcPropName );
            }
        }
    }

    public void extractProperties(Set<String> varSet, String billType, String[] billTypes) {
        // When the script is non-empty the filter condition is not looked at, even if both are
        // set.
        if( StringUtils.isNotEmpty( getScript() ) ) {
            // 抽取脚本中的属性
            // 找到 billType_billObj 开头的单据属性变量
            Set<String> vars = ScriptFormIdHandler.extractVariables( getScript(), billTypes );
            // Only variables with this prefix are kept, and the prefix is cut off: with billType
            // "ab", the variable "ab_billObj.amount" yields "amount", and any other variable is
            // ignored.
            String typePrefix = billType + "_billObj.";
            for( String var : vars ) {
                if( var.startsWith( typePrefix ) ) {
                    varSet.add( var.substring( typePrefix.length() ) );
                }
            }
        } else {
            // 条件的界面配置
            extractSrcProperties( varSet, filterCondition );
        }
    }

}
