/*
 * Compares two field values under an IDICompareType and returns whether the relation holds.
 * valueCompare chooses how to compare from the runtime types of both values. For numbers and dates
 * it passes the sign of compareTo to compareResult, which maps that sign to the operator.
 * References, multilingual texts and strings support only equality and inequality. Any exception
 * is logged and yields false, as does any unsupported pair of types.
 */
package kd.data.idi.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.data.idi.data.IDICompareType;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * 数据类型比较值的通用类
 */
public class ObjectValueCompareUtil {

    /**
     * @param source  源值
     * @param target  目标值
     * @param compareTo 比较类型
     * @return 比较结果
     */
    public static boolean valueCompare(Object source, Object target, IDICompareType compareTo) {
        try {
            // null值的话，相等直接返回true，不相等返回false
            if (source == null && target == null) {
                return true;
            }
            // 只要有一个为空，直接返回false
            if (source == null || target == null) {
                return false;
            }
            // The source class must be the target's class or a superclass of it. So Integer
            // against Long skips this block for the mixed-number branch, and a Date source accepts
            // a Timestamp target but not the reverse.
            if (source.getClass().isAssignableFrom(target.getClass())) {
                // 对于数值类型的判断
                if (source instanceof Number) {
                    // Going through the decimal text makes 2 and 2.0 compare equal. A NaN or
                    // infinite double makes the constructor throw, which ends in false.
                    BigDecimal sourceDecimal = new BigDecimal(String.valueOf(source));
                    BigDecimal targetDecimal = new BigDecimal(String.valueOf(target));
                    return compareResult(sourceDecimal.compareTo(targetDecimal), compareTo);
                }
                if (source instanceof Date) {
                    Date sourceDate = (Date) source;
                    Date targetDate = (Date) target;
                    return compareResult(sourceDate.compareTo(targetDate), compareTo);
                }
                if (source instanceof DynamicObject) {
                    // References are equal when their primary keys print as the same text;
                    // ordering operators give false.
                    String sourceVal = String.valueOf(((DynamicObject) source).getPkValue());
                    String targetVal = String.valueOf(((DynamicObject) target).getPkValue());
                    switch (compareTo) {
                        case BOOLEAN_EQUALS :
                            return sourceVal.equals(targetVal);
                        case NOT_EQUALS :
                            return !sourceVal.equals(targetVal);
                        default :
                            return false;
                    }
                }
                // A null locale value on the source throws on equals, and the catch turns that
                // into false.
                if (source instanceof OrmLocaleValue) {
                    switch (compareTo) {
                        case BOOLEAN_EQUALS :
                            return ((OrmLocaleValue) source).getLocaleValue().equals(((OrmLocaleValue) target).getLocaleValue());
                        case NOT_EQUALS :
                            return !((OrmLocaleValue) source).getLocaleValue().equals(((OrmLocaleValue) target).getLocaleValue());
                        default :
                            return false;
                    }
                }
                if (source instanceof String) {
                    String sourceStr = String.valueOf(source);
                    String targetStr = String.valueOf(target);
                    switch (compareTo) {
                        case BOOLEAN_EQUALS :
                            return sourceStr.equals(targetStr);
                        case NOT_EQUALS :
                            return !sourceStr.equals(targetStr);
                        default :
                            return false;
                    }
                }
                // 其他类型暂不支持，如果字符串与数字之间的比较，进行类型转换
            } else if(source instanceof Number && target instanceof Number
                    || source instanceof Number && target instanceof String
                    || source instanceof String && target instanceof Number){
                // A numeric string is parsed, so "10" against 9 with LARGE gives a positive result
                // and true. Text such as "abc" throws NumberFormatException, and the catch returns
                // false.
                BigDecimal sourceDecimal = new BigDecimal(String.valueOf(source));
                BigDecimal targetDecimal = new BigDecimal(String.valueOf(target));
                return compareResult(sourceDecimal.compareTo(targetDecimal), compareTo);
            } else if(source instanceof OrmLocaleValue && target instanceof String){
                switch (compareTo){
                    case BOOLEAN_EQUALS:
                        // A multilingual value is matched against a plain string by its
                        // getLocaleValue text.
                        return ((OrmLocaleValue) source).getLocaleValue().equals(String.valueOf(target));
                    case NOT_EQUALS:
                        return !((OrmLocaleValue) source).getLocaleValue().equals(String.valueOf(target));
                    default:
                        return false;
                }
            } else if(source instanceof String && target instanceof OrmLocaleValue){
                switch (compareTo){
                    case BOOLEAN_EQUALS:
                        return String.valueOf(source).equals(((OrmLocaleValue) target).getLocaleValue());
                    case NOT_EQUALS:
                        return !String.valueOf(source).equals(((OrmLocaleValue) target).getLocaleValue());
                    default:
                        return false;
                }
            }
        } catch (Exception convertDataTypeEx) {
            // Both values are non-null here, because nothing inside the try can throw before the
            // null checks have passed.
            SchemaExecutorLogger.error(String.format("try to convert dataType error, source : %s, target : %s", source.getClass(), target.getClass()));
            // 只要出现任何异常，就直接返回false
            return false;
        }
        // 对于其他的类型比较，全部判定不相等
        return false;
    }

    /**
     * 判定是否相等
     *
     * @param compareTo       比较值
     * @param booleanOperator 操作符
     * @return 比较结果
     */
    private static boolean compareResult(int compareTo, IDICompareType booleanOperator) {
        // compareTo is the sign of source.compareTo(target). A source of 5 against a target of 3
        // gives a positive value, so LARGE and LARGE_EQUALS hold and LESS fails; any other
        // operator gives false.
        switch (booleanOperator) {
            // 相等直接返回compareTo=0
            case BOOLEAN_EQUALS :
                return compareTo == 0;
            case NOT_EQUALS :
                return compareTo != 0;
            // 源值大于目标值，表达式为 源值-目标值>0
            case LARGE :
                return compareTo > 0;
            // 源值小于目标值
            case LESS :
                return compareTo < 0;
            // 源值>=目标值
            case LARGE_EQUALS :
                return compareTo >= 0;
            // 源值<=目标值
            case LESS_EQUALS :
                return compareTo <= 0;
            default :
                return false;
        }
    }
}
