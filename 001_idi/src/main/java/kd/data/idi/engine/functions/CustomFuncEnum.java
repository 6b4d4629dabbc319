/*
 * Lists the custom function names a rule script can call. Each constant holds the name exactly as
 * it is written in scripts, such as sum_entry with its underscore.
 */
package kd.data.idi.engine.functions;

public enum CustomFuncEnum {

    /**
     * arrayDiff(A,B) - 集合比较A,B的非空元素是否互相包含
     */
    ARRAY_DIFF("arrayDiff"),
    /**
     * sum_entry(ENTRY.qty) - 对某行字段，表单级别只需求和返回对应的值
     * */
    SUM_ENTRY("sum_entry"),
    /**
     * subset(A,B) - 子集比较，A是否是B的子集
     */
    SUB_SET("subset"),

    /**
     * dateDiffUnit - 不同单位的日期间隔
     */
    DATE_DIFF_UNIT("dateDiffUnit"),
    ;

    private final String funcName;

    CustomFuncEnum(String funcName) {
        this.funcName = funcName;
    }

    public String getFuncName() {
        return funcName;
    }
}
