/*
 * Converts raw recognition values to the Java type of their field. getFieldType picks the type,
 * preferring the one supplied with the result and falling back to a per-field map.
 * getValueByFieldType does the conversion and returns the original value whenever no rule applies
 * or a date fails to parse.
 */
package kd.data.idi.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.util.StringUtils;
import kd.data.idi.data.attachment.AttachmentFieldTypeEnum;
import kd.data.idi.engine.SchemaExecutorLogger;

public class AttachmentFieldValueHelper {

    /**
     * Matches positive whole numbers with no leading zero, sign, decimal point or separator: 120
     * matches, while 012, -5 and 1.5 do not.
     */
    private static final Pattern pattern = Pattern.compile("^[1-9]\\d*$");

    /**
     * 优先用接口返回，其次用字段信息的类型
     */
    public static AttachmentFieldTypeEnum getFieldType(String field, Object fieldTypeObj, Map<String, String> fieldTypeMap) {
        // String.valueOf(null) yields the text null, which is why the null check is made on the
        // object itself.
        String fieldType = String.valueOf(fieldTypeObj);
        if (fieldTypeObj == null || StringUtils.isEmpty(fieldType)) {
                fieldType = fieldTypeMap.get(field);
        }
        return AttachmentFieldTypeEnum.convertFieldType(fieldType);
    }


    /**
     * 根据字段类型把value转为正确的类型
     */
    public static Object getValueByFieldType(AttachmentFieldTypeEnum fieldTypeEnum, Object originValue) {
        if (fieldTypeEnum == null) {
            return originValue;
        }
        try {
            String originValueStr = String.valueOf(originValue);
            boolean originValueEmpty = originValue == null || StringUtils.isEmpty(originValueStr);
            switch (fieldTypeEnum) {
                case Boolean:
                    // Only the exact texts 1 and 0 are mapped; true, false and any other value
                    // pass through unchanged.
                    if ("1".equals(originValueStr)) {
                        return Boolean.TRUE;
                    } else if ("0".equals(originValueStr)) {
                        return Boolean.FALSE;
                    } else {
                        return originValue;
                    }
                case Date:
                    if (originValueEmpty) {
                        return originValue;
                    }
                    // Slashes and vertical bars become hyphens, so y/m/d and y|m|d forms parse
                    // like y-m-d.
                    if (originValueStr.contains("/")) {
                        originValueStr = originValueStr.replaceAll("/", "-");
                    }
                    if (originValueStr.contains("|")) {
                        originValueStr = originValueStr.replaceAll("\\|", "-");
                    }
                    // Length picks the pattern: a string of at most 10 characters is a plain date,
                    // and one of 11 to 19 characters adds a time of day.
                    if (originValueStr.length() <= 10) {
                        return new SimpleDateFormat("yyyy-MM-dd").parse(originValueStr);
                    } else if (originValueStr.length() <= 19) {
                        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(originValueStr);
                    }
                    // 超长的日期串按数值规则处理
                case BigDecimal:
                    if (originValueEmpty) {
                        // TODO 这里返回0，应该根据当前方案中字段值是否有空值改变，不能写死
                        return new BigDecimal("0.00");
                    }
                    if (!pattern.matcher(originValueStr).matches()) {
                        return originValue;
                    } else {
                        // Only whole positive numbers are converted, so 120 becomes 120.00, while
                        // 12.5 fails the pattern and is returned unchanged.
                        return new BigDecimal(originValueStr).setScale(2, RoundingMode.FLOOR);
                    }
                default:
                    return originValue;
            }
        } catch (ParseException ex) {
                // A date that cannot be parsed is logged, and the original value is returned.
                SchemaExecutorLogger.error("AttachmentFieldValueHelper getValueByFieldType error", ex);
                return originValue;
        }
    }

}
