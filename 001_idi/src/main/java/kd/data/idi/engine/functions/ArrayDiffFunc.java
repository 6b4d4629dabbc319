/*
 * Evaluates every arrayDiff(A,B) call in a rule script and replaces each call's text with true or
 * false. Each argument is resolved to the value list of a field on the source or target bill.
 * Nulls, zeros and blank strings are dropped from both lists. The result is true only when each
 * list contains every value of the other. Each result is also stored in the chain's funcValueMap
 * under the normalized call text, and the entries the arguments touch are added to the chain's
 * entrySet. The chain's script is read at the start and the rewritten script is stored back at the
 * end.
 */
package kd.data.idi.engine.functions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.IDICompareType;
import kd.data.idi.engine.ScriptUtils;
import kd.data.idi.util.MetadataUtil;
import kd.data.idi.util.ObjectValueCompareUtil;

/**
 * @Description 两个字段/分录多行字段数据的精准比较
 */
public class ArrayDiffFunc {

    /**
     * 自定义函数 “arrayDiff”
     */
    private static final String arrayDiffFuncName = "arrayDiff";

    /**
     * 处理arrayDiff函数
     */
    public static void dealFunc(CustomFuncInfoChain customFuncChain, DynamicObject srcObj, DynamicObject targetObj, String startConditionEntry, List<Integer> matchStartConditionEntryIndexList){
        // The function name is passed as the search pattern to ScriptUtils.extractCustomFunc.
        String regex = ArrayDiffFunc.arrayDiffFuncName;
        String script = customFuncChain.getDealScript();
        Map<String, Object> funcValueMap = customFuncChain.getFuncValueMap();
        Set<String> entrySet = customFuncChain.getEntrySet();
        // 源单实体、目标单实体
        String srcEntity =  srcObj.getDataEntityType().getName();
        MainEntityType srcMainType = EntityMetadataCache.getDataEntityType(srcEntity);
        // targetObj may be null. In that case the target entity name and its metadata stay null,
        // and entry collection for target-side arguments is skipped below.
        String targetEntity = targetObj != null ? targetObj.getDataEntityType().getName() : null;
        MainEntityType targetMainType = targetEntity != null ? EntityMetadataCache.getDataEntityType(targetEntity) : null;

        // Element 3 holds the start index of the next search and begins at "0". Element 1 receives
        // the matched call text. When element 3 comes back null the loop ends, and when element 1
        // comes back null the loop breaks.
        String[] extractCustomAns = new String[]{"","","","0"};
        while (extractCustomAns[3] != null){
            extractCustomAns = ScriptUtils.extractCustomFunc(script, regex, Integer.parseInt(extractCustomAns[3]));
            String beforeSpecialDealScript = extractCustomAns[1];
            if (beforeSpecialDealScript == null){
                break;
            }
            // Spaces are removed before normalizing, so arrayDiff( A , B ) and arrayDiff(A,B)
            // produce the same key. valueToString wrappers and [n] indexes are stripped as well.
            String funcStr = CustomFuncSpecialDeal.specialDeal(beforeSpecialDealScript.replace(" ", ""));
            // Dropping the last character and the function name leaves the bare argument list,
            // e.g. arrayDiff(X,Y) becomes X,Y.
            String funcInnerStr = funcStr.substring(0, funcStr.length() - 1).replace("arrayDiff(", "");

            // The split is on commas, so an argument that itself contains a comma changes the
            // count from two and raises the error below.
            String[] filedOfScriptArr = funcInnerStr.split(",");
            if (filedOfScriptArr.length != 2){
                throw new KDBizException(ResManager.loadKDString("请在arrayDiff函数中配置两个参数。","ArrayDiffFunc_0",
                        "data-idi-core"));
            }
            // 获取arrayDiff中左右两边的数据list
            List<Object> leftValueList = new ArrayList<>(8);
            List<Object> rightValueList = new ArrayList<>(8);
            for (int i = 0; i < 2; i++) {
                String funcParam = filedOfScriptArr[i];
                // The bill entity is the text before the first dot with _billObj removed, e.g.
                // E_billObj.entry.qty gives E. A parameter without a dot makes substring throw.
                // Only an exact match with the source entity name selects the source bill; any
                // other name is read from the target.
                String funcParaBillEntity = funcParam.substring(0, funcParam.indexOf(".")).replace("_billObj", "");
                boolean isSourceBill = funcParaBillEntity.equals(srcEntity);
                Map<String, String> entryMap = MetadataUtil.getEntryMapByScriptStr(isSourceBill ? srcMainType : targetMainType, funcParam);
                // 获取变量的值
                List<Object> fieldValueList = MetadataUtil.getFieldValueList(isSourceBill ? srcObj : targetObj,
                        entryMap, startConditionEntry, matchStartConditionEntryIndexList, null);
                // Argument 0 fills the left list and argument 1 the right list. Both lists are
                // filtered and compared symmetrically, so swapping the arguments does not change
                // the result.
                if (i == 0){
                    leftValueList.addAll(fieldValueList);
                } else {
                    rightValueList.addAll(fieldValueList);
                }
                // 收集源单、目标单参与计算的entry
                if(isSourceBill){
                    entrySet.addAll(ScriptUtils.getEntries(srcMainType, funcParam, new String[]{srcEntity}));
                } else if(targetEntity != null){
                    // This branch runs only when a target object exists; without one, a
                    // target-side argument contributes no entries.
                    entrySet.addAll(ScriptUtils.getEntries(targetMainType, funcParam, new String[]{targetEntity}));
                }
            }
            // The flag starts as true, so two lists that are both empty after filtering count as
            // equal.
            boolean arrayDiff = true;
            // 处理下数值中存在数值0、空字符串、null时，对比更加宽泛的处理方式，只对比非0、非空字符串的不为空字段值
            if (CollectionUtils.isNotEmpty(leftValueList)){
                // The filter keeps a value unless it is null, Integer 0, Long 0, an empty string
                // or a single space. Other zero types, such as a BigDecimal 0, are kept. E.g. [0,
                // "a", null, " "] becomes ["a"].
                List<Object> tempValueList = leftValueList;
                leftValueList = tempValueList.stream().filter(value -> {
                    if(value instanceof Integer){
                        return (Integer) value != 0;
                    } else if(value instanceof Long){
                        return (Long) value != 0l;
                    } else if(value instanceof String){
                        return !"".equals(value) && !" ".equals(value);
                    }else{
                        return value != null;
                    }
                }).collect(Collectors.toList());
            }
            if (CollectionUtils.isNotEmpty(rightValueList)){
                // The right list gets the same filter, so both sides are compared on the same
                // terms.
                List<Object> tempValueList = rightValueList;
                rightValueList = tempValueList.stream().filter(value -> {
                    if(value instanceof Integer){
                        return (Integer) value != 0;
                    } else if(value instanceof Long){
                        return (Long) value != 0l;
                    } else if(value instanceof String){
                        return !"".equals(value) && !" ".equals(value);
                    }else{
                        return value != null;
                    }
                }).collect(Collectors.toList());
            }
            // 集合数量对比，一边为空另一边不为空则arrayDiff为false
            if ((leftValueList.isEmpty() && !rightValueList.isEmpty()) || (!leftValueList.isEmpty() && rightValueList.isEmpty())){
                arrayDiff = false;
            } else if (ListHasDiffValue(leftValueList, rightValueList) || ListHasDiffValue(rightValueList, leftValueList)){
                // 集合中元素对比，两边需互相包含
                arrayDiff = false;
            }
            // The key is the normalized call text, so identical calls in one script share a single
            // map entry.
            funcValueMap.put(funcStr, arrayDiff);
            // The literal true or false is put into the array in place of the call, and
            // assembleArray rebuilds the script from it. The loop then searches again from the
            // index in element 3.
            ScriptUtils.replaceStartIndexAndNewValue(String.valueOf(arrayDiff), extractCustomAns);
            script = ScriptUtils.assembleArray(extractCustomAns);
        }
        // The rewritten script is stored only after the loop, so if an exception is thrown midway
        // the chain keeps the script it had before.
        customFuncChain.setDealScript(script);
    }

    /**
     * 判断当前集合中是否存在其他集合中没有的值
     * @param currentValueList 当前集合
     * @param otherEntryValueList 其他集合
     * @return 存在其他集合中没有的值时返回true
     */
    public static boolean ListHasDiffValue(List<Object> currentValueList, List<Object> otherEntryValueList){

        // Returns true at the first element that has no equal value in the other list, and returns
        // false for an empty current list. Counts are ignored, e.g. [a] against [a, a] finds no
        // difference in either direction.
        for (Object source : currentValueList) {
            boolean currentSourceExistInOther = false;
            for (Object target : otherEntryValueList) {
                if (ObjectValueCompareUtil.valueCompare(source, target, IDICompareType.BOOLEAN_EQUALS)) {
                    currentSourceExistInOther = true;
                    break;
                }
            }
            if (!currentSourceExistInOther) {
                return true;
            }
        }
        return false;
    }
}
