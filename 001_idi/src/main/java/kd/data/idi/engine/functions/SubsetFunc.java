/*
 * Evaluates each subset(A,B) call in a rule script and replaces it with true when every non-blank
 * value of A has an equal value in B, and with false otherwise. Each argument names a field on the
 * source or target bill, chosen by the text before _billObj. Its values are read for the matched
 * start-condition rows, and the entries it touches are added to the chain's entrySet. Results are
 * kept in funcValueMap under the normalized call text, and the rewritten script is stored back on
 * the chain.
 */
package kd.data.idi.engine.functions;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.data.idi.data.IDICompareType;
import kd.data.idi.engine.ScriptUtils;
import kd.data.idi.util.MetadataUtil;
import kd.data.idi.util.ObjectValueCompareUtil;

/**
 * @Description 子集函数
 */
public class SubsetFunc {
    
    /**
     * 自定义函数名subset
     */
    private static final String subsetFuncName = "subset";
    
    /**
     * The constructor is private, so the class is used only through its static method.
     */
    private SubsetFunc() {
    }

    public static void dealFunc(CustomFuncInfoChain customFuncChain, DynamicObject srcObj, DynamicObject targetObj,
                                String startConditionEntry, List<Integer> matchStartConditionEntryIndexList) {
        String regex = SubsetFunc.subsetFuncName;
        String script = customFuncChain.getDealScript();
        Map<String, Object> funcValueMap = customFuncChain.getFuncValueMap();
        Set<String> entrySet = customFuncChain.getEntrySet();
        // 源单实体、目标单实体
        String srcEntity = srcObj.getDataEntityType().getName();
        MainEntityType srcMainType = EntityMetadataCache.getDataEntityType(srcEntity);
        String targetEntity = targetObj != null ? targetObj.getDataEntityType().getName() : null;
        MainEntityType targetMainType = targetEntity != null ? EntityMetadataCache.getDataEntityType(targetEntity) : null;

        // Element 3 holds the start index of the next search and begins at "0". Element 1 receives
        // the matched call text. A null in either one stops the loop.
        String[] extractCustomAns = new String[]{"", "", "", "0"};
        while (extractCustomAns[3] != null) {
            extractCustomAns = ScriptUtils.extractCustomFunc(script, regex, Integer.parseInt(extractCustomAns[3]));
            String beforeSpecialDealScript = extractCustomAns[1];
            if (beforeSpecialDealScript == null) {
                break;
            }
            String funcGroupStr = CustomFuncSpecialDeal.specialDeal(beforeSpecialDealScript.replace(" ", ""));
            // E.g. for subset(A,B), dropping the final bracket and the prefix leaves A,B.
            String funcStr = funcGroupStr.substring(0, funcGroupStr.length() - 1).replace("subset(", "");
            String[] params = funcStr.split(",");

            // The split is on commas, so exactly two arguments are required, and any comma inside
            // an argument raises this error.
            if (params.length != 2) {
                throw new KDBizException(ResManager.loadKDString("请在subset函数中配置两个参数。", "SubsetFunc_0", "data-idi-core"));
            }
            String srcParam = params[0];
            String targetParam = params[1];
            if (srcParam == null || targetParam == null) {
                throw new KDBizException(ResManager.loadKDString("函数参数存在空值。", "SubsetFunc_1", "data-idi-core"));
            }
            // 获取srcParam对应的数据
            String srcParamBillEntity = srcParam.substring(0, srcParam.indexOf("_billObj"));
            boolean isSrcParamSourceBill = srcParamBillEntity.equals(srcEntity);
            Map<String, String> srcMap = MetadataUtil.getEntryMapByScriptStr(isSrcParamSourceBill ? srcMainType : targetMainType, srcParam);
            // 获取变量的值
            List<Object> paramValueList1 = MetadataUtil.getFieldValueList(isSrcParamSourceBill ? srcObj : targetObj,
                    srcMap, startConditionEntry, matchStartConditionEntryIndexList, null);
            // 收集参与的entry 
            if (isSrcParamSourceBill) {
                entrySet.addAll(ScriptUtils.getEntries(srcMainType, srcParam, new String[]{srcEntity}));
            } else if (targetEntity != null) {
                entrySet.addAll(ScriptUtils.getEntries(targetMainType, srcParam, new String[]{targetEntity}));
            }

            // 获取targetParam对应的数据
            String targetParamBillEntity = targetParam.substring(0, targetParam.indexOf("_billObj"));
            // The second argument is resolved on its own, exactly like the first, so both
            // arguments may come from the same bill.
            boolean isTargetParamSourceBill = targetParamBillEntity.equals(srcEntity);
            Map<String, String> targetMap = MetadataUtil.getEntryMapByScriptStr(isTargetParamSourceBill ? srcMainType : targetMainType, targetParam);
            List<Object> paramValueList2 = MetadataUtil.getFieldValueList(isTargetParamSourceBill ? srcObj : targetObj,
                    targetMap, startConditionEntry, matchStartConditionEntryIndexList, null);
            // 收集参与的entry
            if (isTargetParamSourceBill) {
                entrySet.addAll(ScriptUtils.getEntries(srcMainType, targetParam, new String[]{srcEntity}));
            } else if (targetEntity != null) {
                entrySet.addAll(ScriptUtils.getEntries(targetMainType, targetParam, new String[]{targetEntity}));
            }

            // The filter drops null, Long 0, an empty string and a single space. Unlike arrayDiff,
            // it keeps an Integer 0. E.g. [0L, "x", null] becomes ["x"].
            List<Object> valueList1 = paramValueList1.stream().filter(value -> {
                if (value instanceof Long) {
                    return (Long) value != 0l;
                } else if (value instanceof String) {
                    return !"".equals(value) && !" ".equals(value);
                } else {
                    return value != null;
                }
            }).collect(Collectors.toList());
            List<Object> valueList2 = paramValueList2.stream().filter(value -> {
                if (value instanceof Long) {
                    return (Long) value != 0l;
                } else if (value instanceof String) {
                    return !"".equals(value) && !" ".equals(value);
                } else {
                    return value != null;
                }
            }).collect(Collectors.toList());

            // If both lists are empty the result stays true. If exactly one list is empty the
            // result is false, so an empty A is not a subset of a non-empty B.
            boolean result = true;
            if (!valueList1.isEmpty() && valueList2.isEmpty()) {
                result = false;
            }
            if (valueList1.isEmpty() && !valueList2.isEmpty()) {
                result = false;
            }

            // A集合中任意一个元素，在B集合中没有，不成立
            CompareLoop:
            for (Object param1 : valueList1) {
                // The test runs one way only: A=[1,2] with B=[2,1,3] gives true, but A=[1,4] stops
                // at 4 with false. Duplicates in A each need just one match in B.
                boolean equalsHas = false;
                for (Object param2 : valueList2) {
                    boolean equals = ObjectValueCompareUtil.valueCompare(param1, param2, IDICompareType.BOOLEAN_EQUALS);
                    if (equals) {
                        equalsHas = true;
                        break;
                    }
                }
                if (equalsHas == false) {
                    result = false;
                    break CompareLoop;
                }
            }
            // 赋值返回
            funcValueMap.put(funcGroupStr, result);
            // true or false replaces the call in the array, and assembleArray rebuilds the script
            // before the next search.
            ScriptUtils.replaceStartIndexAndNewValue(String.valueOf(result), extractCustomAns);
            script = ScriptUtils.assembleArray(extractCustomAns);
        }
        // The script is stored once, after no further subset call is found.
        customFuncChain.setDealScript(script);
    }

}
