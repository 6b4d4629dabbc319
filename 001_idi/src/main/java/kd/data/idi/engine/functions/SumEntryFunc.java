/*
 * Evaluates each sum_entry(field[,scale]) call in a rule script. It sums the field's values over
 * its entry rows, rounds half up to the scale, and writes the decimal text into the script in
 * place of the call. A source-bill read is narrowed by the start-condition rows and the row
 * relation, while a target-bill read gets none of these filters. A source sum is stored in
 * funcValueMap under the call text, and a target sum goes into a nested map keyed by the target
 * object. A call on the target bill is left unevaluated when no target object is given.
 */
package kd.data.idi.engine.functions;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.data.idi.engine.ScriptUtils;
import kd.data.idi.engine.customrule.EntryRowRelationDTO;
import kd.data.idi.util.MetadataUtil;

/**
 * @Description sum_entry相关自定义函数工具类
 */
public class SumEntryFunc {

    /**
     * 自定义函数sum_entry
     */
    private static final String sumEntryFunc = "sum_entry";

    /**
     * 处理sumEntry函数
     * @param startConditionEntry 源头单据行实体标识
     * @param matchStartConditionEntryIndexList 源头单据行规则对应的源单行索引
     */
    public static void dealFunc(CustomFuncInfoChain customFuncChain, DynamicObject srcObj, DynamicObject targetObj,
                                String startConditionEntry, List<Integer> matchStartConditionEntryIndexList,
                                EntryRowRelationDTO entryRowIndexRelationDto) {
        String regex = SumEntryFunc.sumEntryFunc;
        String script = customFuncChain.getDealScript();
        Map<String, Object> funcValueMap = customFuncChain.getFuncValueMap();
        Set<String> entrySet = customFuncChain.getEntrySet();
        // 源单实体、目标单实体
        String srcEntity = srcObj.getDataEntityType().getName();
        MainEntityType srcMainType = EntityMetadataCache.getDataEntityType(srcEntity);
        String targetEntity = targetObj != null ? targetObj.getDataEntityType().getName() : null;
        MainEntityType targetMainType = targetEntity != null ? EntityMetadataCache.getDataEntityType(targetEntity) : null;

        // Element 3 is the index where the next search starts, and element 1 receives the matched
        // call text. A null in either ends the loop.
        String[] extractCustomAns = new String[]{"", "", "", "0"};
        while (extractCustomAns[3] != null) {
            extractCustomAns = ScriptUtils.extractCustomFunc(script, regex, Integer.parseInt(extractCustomAns[3]));
            String beforeSpecialDealScript = extractCustomAns[1];
            if (beforeSpecialDealScript == null) {
                break;
            }
            String funcStr = CustomFuncSpecialDeal.specialDeal(beforeSpecialDealScript.replace(" ", ""));
            String funcInnerStr = funcStr.substring(0, funcStr.length() - 1).replace("sum_entry(", "");

            // The bill entity is the text before _billObj, so inner text without _billObj makes
            // substring throw.
            String billEntity = funcInnerStr.substring(0, funcInnerStr.indexOf("_billObj"));
            boolean isSourceBill = billEntity.equals(srcEntity);
            // 收集源单、目标单参与计算的entry，无目标单时跳过目标单函数
            if (isSourceBill) {
                entrySet.addAll(ScriptUtils.getEntries(srcMainType, funcInnerStr, new String[]{srcEntity}));
            } else if (targetEntity != null) {
                // The targetisself_ prefix is removed only for this entry lookup; the value lookup
                // below uses the text unchanged.
                entrySet.addAll(ScriptUtils.getEntries(targetMainType, funcInnerStr.startsWith("targetisself_") ? funcInnerStr.replace("targetisself_","") : funcInnerStr, new String[]{targetEntity}));
            } else {
                // Skipping leaves the call unreplaced in the script and out of funcValueMap. The
                // next search continues from element 3.
                continue;
            }

            String[] split = funcInnerStr.split(",");
            // 默认保留的小数位数
            int scale = 2;
            // the call as written, scale included, so that the rule scripts' calls are replaced by it
            String key = funcStr;
            if (split.length == 2) {
                // 第二个参数为保留的小数位数，最多10位
                scale = Math.min(Integer.parseInt(split[1]), 10);
            }

            // With a scale argument, only the part before the comma is the field path; otherwise
            // the whole inner text is used.
            Map<String, String> entryInfoMap = MetadataUtil.getEntryMapByScriptStr(isSourceBill ? srcMainType : targetMainType,
                    split.length == 2 ? split[0] : funcInnerStr);
            // For the target, null is passed for the start-condition entry, the matched indexes
            // and the row relation.
            List<Object> fieldValueList = isSourceBill 
                    ? MetadataUtil.getFieldValueList(srcObj, entryInfoMap, startConditionEntry, matchStartConditionEntryIndexList, entryRowIndexRelationDto)
                    : MetadataUtil.getFieldValueList(targetObj, entryInfoMap, null, null, null);

            BigDecimal sumValue = sumField(fieldValueList, scale);
            if (isSourceBill) {
                // 源单数据直接记录计算结果
                funcValueMap.put(key, sumValue);
            } else {
                // 目标单数据按目标单对象分别记录计算结果
                Map<Object, Object> targetSumDataMap = (Map<Object, Object>) funcValueMap.computeIfAbsent(key, k -> new HashMap<>(2));
                targetSumDataMap.put(targetObj, sumValue);
            }

            // The text keeps the digits of the scale, e.g. 6.01 at scale 2. A negative scale gives
            // exponent form, such as 2E+1.
            String funcValue = sumValue.toString();
            ScriptUtils.replaceStartIndexAndNewValue(funcValue, extractCustomAns);
            script = ScriptUtils.assembleArray(extractCustomAns);
        }
        customFuncChain.setDealScript(script);
    }

    /**
     * sum_entry处理函数
     * @param fieldValueList 字段对应的数据
     * @param scale 需要保留的小数位数
     * @return 保留scale位小数的BigDecimal数据
     */
    public static BigDecimal sumField(List<Object> fieldValueList, int scale) {
        // The sum starts at zero, so an empty list yields 0 at the requested scale, e.g. 0.00.
        BigDecimal fieldSumValue = BigDecimal.ZERO;
        try {
            for (Object val : fieldValueList) {
                BigDecimal decimalVal = null;
                if (val instanceof BigDecimal) {
                    decimalVal = (BigDecimal) val;
                } else if (val instanceof String) {
                    decimalVal = new BigDecimal((String) val);
                } else if (val instanceof BigInteger) {
                    decimalVal = new BigDecimal((BigInteger) val);
                } else if (val instanceof Number) {
                    // Other Number types, such as Long or Double, are converted through their
                    // double value.
                    decimalVal = BigDecimal.valueOf(((Number) val).doubleValue());
                }
                // A null, or a type that is not numeric, ends up here. A non-numeric String fails
                // in the BigDecimal constructor instead, and the catch below reports both cases
                // with the same message.
                if (decimalVal == null) {
                    throw new KDBizException(ResManager.loadKDString("sum_entry函数需选择数值类型字段求和。",
                            "SumEntryFunc_0", "data-idi-core"));
                }
                fieldSumValue = fieldSumValue.add(decimalVal);
            }
        } catch (Exception ex) {
            throw new KDBizException(ResManager.loadKDString("sum_entry函数需选择数值类型字段求和。",
                    "SumEntryFunc_0", "data-idi-core"));
        }
        // HALF_UP rounds a tie away from zero: BigDecimal 1.005, "2" and Long 3 sum to 6.005,
        // which becomes 6.01 at scale 2.
        return fieldSumValue.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

}
