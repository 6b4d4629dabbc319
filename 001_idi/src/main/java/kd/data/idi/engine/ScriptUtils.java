/*
 * Adapts rule scripts to a bill's entry structure and checks which entries a script touches.
 * Variable names come from ScriptFormIdHandler.extractVariables. Each name is split on dots and
 * walked through DynamicObjectType metadata: collection or entry properties step into their row
 * type, complex properties into their referenced type, and any other property ends the walk. The
 * set* and replace* methods insert explicit row indexes such as "entry[0]." by regex replacement.
 * The custom-function helpers find calls by name with balanced parentheses and remove or unwrap
 * them before entry counting.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.functions.CustomFuncEnum;
import kd.data.idi.engine.linkupbill.MulEntryValidator;

public class ScriptUtils {

    /**
     * Converts the index to text and delegates.
     */
    public static String supportEntryProperty(DynamicObjectType mainType, String script, int entryIndex) {
        return supportEntryPropertyStringIndex(mainType, script, String.valueOf(entryIndex));
    }

    /**
     * A null type or empty script is returned unchanged. Variables under "<name>_billObj." have
     * every collection on their path indexed afterwards. Other variables are resolved from their
     * first segment and indexed as a whole once they reach a collection.
     */
    public static String supportEntryPropertyStringIndex(DynamicObjectType mainType, String script, String entryIndex) {
        if (mainType == null || StringUtils.isEmpty(script)) {
            return script;
        }
        String mainVarName = mainType.getName() + "_billObj.";
        Set<String> vars = ScriptFormIdHandler.extractVariables(script, new String[]{mainType.getName()});
        Set<String> entryVars = new HashSet<>();

        for (String var : vars) {//脚本中的参数实体数组
            // For example "bill_billObj.entry.qty" splits into "bill_billObj", "entry" and "qty".
            String[] properties = var.split("\\.");
            if (var.startsWith(mainVarName)) {
                // At least two segments after the root variable are needed before a path can pass
                // through an entry to a field.
                if (properties.length > 2) {
                    DynamicObjectType parentType = mainType;
                    // The walk starts at 1 to skip the root variable name; an unknown segment
                    // yields null, which falls into the else branch and stops the walk.
                    for (int i = 1; i < properties.length; i++) {
                        DynamicProperty property = parentType.getProperty(properties[i]);
                        if (property instanceof DynamicCollectionProperty) {
                            entryVars.add(properties[i]);
                            parentType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                        } else if (property instanceof DynamicComplexProperty) {
                            parentType = ((DynamicComplexProperty) property).getDynamicComplexPropertyType();
                        } else {
                            break;
                        }
                    }
                }
            } else {
                DynamicObjectType parentType = mainType;
                for (String prop : properties) {
                    DynamicProperty property = parentType.getProperty(prop);
                    // An unknown segment is skipped, and the next segment is looked up against the
                    // same type.
                    if (property != null) {
                        if (property instanceof DynamicCollectionProperty) {
                            // The bracketed index is appended after the whole variable text, e.g.
                            // "entry.qty" with index "0" becomes "entry.qty[0]"; in the
                            // replacement string "\\[" yields a literal bracket.
                            script = script.replaceAll(var, var + "\\[" + entryIndex + "\\]");
                            break;
                        }
                        if (!(property instanceof DynamicComplexProperty)) {
                            break;
                        }
                        parentType = ((DynamicComplexProperty) property).getDynamicComplexPropertyType();
                    }
                }
            }
        }

        // Every ".entry." in the script becomes ".entry[0].", e.g. "bill_billObj.entry.qty"
        // becomes "bill_billObj.entry[0].qty"; nested entries all get the same index.
        for (String entryVar : entryVars) {
            script = script.replaceAll("\\." + entryVar + "\\.", "\\." + entryVar + "\\[" + entryIndex + "\\]\\.");
        }


        return script;
    }

    /**
     * Collects the name of every collection property met on paths under the main bill's root
     * variable; variables of other bills are ignored.
     */
    public static Set<String> getEntries(MainEntityType mainType, String script, String[] billTypes) {
        String mainVarName = mainType.getName() + "_billObj.";
        Set<String> vars = ScriptFormIdHandler.extractVariables(script, billTypes);
        Set<String> entryVars = new HashSet<>();

        for (String var : vars) {//脚本中的参数实体数组
            if (var.startsWith(mainVarName)) {
                String[] properties = var.split("\\.");
                if (properties.length > 2) {
                    DynamicObjectType parentType = mainType;
                    for (int i = 1; i < properties.length; i++) {
                        DynamicProperty property = parentType.getProperty(properties[i]);
                        if (property instanceof DynamicCollectionProperty) {
                            entryVars.add(properties[i]);
                            parentType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                        } else if (property instanceof DynamicComplexProperty) {
                            parentType = ((DynamicComplexProperty) property).getDynamicComplexPropertyType();
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        return entryVars;
    }

    /**
     * Counts only EntryProp properties, keeps just the deepest one on each path, and only if it is
     * a key of getAllEntities(). For example, "bill_billObj.entry.subentry.qty" contributes
     * "subentry".
     */
    public static Set<String> getLeastLevelEntries(MainEntityType mainType, String script, String[] billTypes) {
        String mainVarName = mainType.getName() + "_billObj.";
        Set<String> entryKeySet = mainType.getAllEntities().keySet();
        Set<String> vars = ScriptFormIdHandler.extractVariables(script, billTypes);
        Set<String> entryVars = new HashSet<>();

        for (String var : vars) {//脚本中的参数实体数组
            if (var.startsWith(mainVarName)) {
                String[] properties = var.split("\\.");
                if (properties.length > 2) {
                    DynamicObjectType parentType = mainType;
                    String entryNumber = null;
                    for (int i = 1; i < properties.length; i++) {
                        DynamicProperty property = parentType.getProperty(properties[i]);
                        if (property instanceof EntryProp) {
                            entryNumber = properties[i];
                            parentType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                        } else if (property instanceof DynamicComplexProperty) {
                            parentType = ((DynamicComplexProperty) property).getDynamicComplexPropertyType();
                        } else {
                            break;
                        }
                    }
                    // entryNumber stays null when the path met no entry.
                    if (StringUtils.isNotEmpty(entryNumber) && entryKeySet.contains(entryNumber)) {
                        entryVars.add(entryNumber);
                    }
                }
            }
        }
        return entryVars;
    }


    /**
     * Rewrites only entries directly under the root, e.g. index 2 turns "bill_billObj.entry." into
     * "bill_billObj.entry[2].".
     */
    public static String setEntryIndex(String script, String billType, Set<String> entryVars, int index) {
        String mainVarName = billType + "_billObj.";
        for (String entryVar : entryVars) {
            script = script.replaceAll(mainVarName + entryVar + "\\.", mainVarName + entryVar + "\\[" + index + "\\]\\.");
        }
        return script;
    }

    /**
     * a.b.c 动态树
     */
    public static String setEntryIndexSingle(String script, String billType, String entryName, String index, boolean needProcessSelf) {
        String mainVarName = billType + "_billObj.";
        // "targetisself_bill_billObj." contains "bill_billObj.", so without this step
        // self-referencing variables would be indexed too. They are renamed with "#" before the
        // dot, which keeps the pattern from matching them, and are restored afterwards.
        if (needProcessSelf) {
            String selfVarName = "targetisself_" + billType + "_billObj.";
            String replaceSelfVarName = "targetisself_" + billType + "_billObj#.";
            String replaceScript = script.replaceAll(selfVarName, replaceSelfVarName);
            String srcReplaceScript = replaceScript.replaceAll(mainVarName + entryName + "\\.", mainVarName + entryName + "\\[" + index + "\\]\\.");
            return srcReplaceScript.replaceAll(replaceSelfVarName, selfVarName);
        } else {
            return script.replaceAll(mainVarName + entryName + "\\.", mainVarName + entryName + "\\[" + index + "\\]\\.");
        }

    }

    /**
     * Indexes a second-level entry and needs the first-level index already in place, e.g.
     * "bill_billObj.entry[1].sub." becomes "bill_billObj.entry[1].sub[3]."; self-references are
     * protected in the same way as in setEntryIndexSingle.
     */
    public static String setSubEntryIndexSingle(String script, String billType, String entryName, String index, String subEntryName, String subEntryIndex, boolean needProcessSelf) {
        String mainVarName = billType + "_billObj.";
        if (needProcessSelf) {
            String selfVarName = "targetisself_" + billType + "_billObj.";
            String replaceSelfVarName = "targetisself_" + billType + "_billObj#.";
            String replaceScript = script.replaceAll(selfVarName, replaceSelfVarName);
            String srcReplaceScript = replaceScript.replaceAll(mainVarName + entryName + "\\[" + index + "\\]\\." + subEntryName + "\\.", mainVarName + entryName + "\\[" + index + "\\]\\." + subEntryName + "\\[" + subEntryIndex + "\\]\\.");
            return srcReplaceScript.replaceAll(replaceSelfVarName, selfVarName);
        } else {
            return script.replaceAll(mainVarName + entryName + "\\[" + index + "\\]\\." + subEntryName + "\\.", mainVarName + entryName + "\\[" + index + "\\]\\." + subEntryName + "\\[" + subEntryIndex + "\\]" + "\\.");
        }
    }

    /**
     * a.b.c.d 动态树（下面提取的是a.b.c）,成为a[1].b[2].c
     */
    public static String replaceEntryIndex(String script, String firstEntry, int firstIndex, String secondEntry, int secondIndex) {
        // No root prefix is required, so any occurrence of "<firstEntry>." anywhere in the script
        // is indexed; the first entry is handled before the second.
        script = script.replaceAll(firstEntry + "\\.", firstEntry + "\\[" + firstIndex + "\\]\\.");
        script = script.replaceAll(secondEntry + "\\.", secondEntry + "\\[" + secondIndex + "\\]\\.");
        return script;
    }


    /**
     * billPrefix is put before the entity name in the root variable. Each EntryProp met on each
     * path is passed to the validator in path order.
     */
    public static MulEntryValidator getEntriesForValidate(MainEntityType mainType, String script, String[] billTypes, String billPrefix) {
        String mainVarName = billPrefix + mainType.getName() + "_billObj.";
        MulEntryValidator mulEntryValidator = new MulEntryValidator(mainType);
        Set<String> vars = ScriptFormIdHandler.extractVariables(script, billTypes);

        for (String var : vars) {//脚本中的参数实体数组
            if (var.startsWith(mainVarName)) {
                String[] properties = var.split("\\.");

                if (properties.length > 2) {
                    DynamicObjectType parentType = mainType;
                    for (int i = 1; i < properties.length; i++) {
                        DynamicProperty property = parentType.getProperty(properties[i]);
                        if (property instanceof EntryProp) {
                            parentType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                            mulEntryValidator.addEntry(property);
                        } else if (property instanceof DynamicComplexProperty) {
                            parentType = ((DynamicComplexProperty) property).getDynamicComplexPropertyType();
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        return mulEntryValidator;
    }

    /**
     * 校验规则脚本，每个单据实体中涉及到分录的字段最多只能有两个分录
     *
     * @param sourceNumber   源单
     * @param targetNumber   目标单
     * @param originRuleScript 规则脚本
     * @return 结果
     */
    public static boolean checkEntryCountByRule(String sourceNumber, String targetNumber, String originRuleScript) {
        // Custom function calls are removed first, so entries that appear only inside their
        // arguments are not counted.
        String ruleScript = ScriptUtils.replaceCustomFuncOfScript(originRuleScript);
        MainEntityType sourceEntity = EntityMetadataCache.getDataEntityType(sourceNumber);
        // A null target or one equal to the source is handled as a self-rule, e.g. leaf entries
        // {entry, subentry} give 2 and pass, while three would fail.
        if (targetNumber == null || targetNumber.equals(sourceNumber)) {
            String[] billTypes = {sourceNumber};
            Set<String> sourceEntrySet = ScriptUtils.getLeastLevelEntries(sourceEntity, ruleScript, billTypes);
            // 源单分录数量不能超过两个
            return sourceEntrySet.size() <= 2;
        } else {
            //排除自关联,源单和目标单分录之和不能超过两个
            String[] billTypes = {sourceNumber, targetNumber};
            // The two sets are sized separately, so the same entry name found in both bills counts
            // twice, e.g. source {entry} and target {entry, sub} give 3 and fail.
            Set<String> sourceEntrySet = ScriptUtils.getLeastLevelEntries(sourceEntity, ruleScript, billTypes);
            MainEntityType targetEntity = EntityMetadataCache.getDataEntityType(targetNumber);
            Set<String> targetEntrySet = ScriptUtils.getLeastLevelEntries(targetEntity, ruleScript, billTypes);
            return sourceEntrySet.size() + targetEntrySet.size() <= 2;
        }
    }

    /**
     * 判断是否存在自定义函数，存在则返回
     *
     * @param originRuleScript 规则脚本
     * @return 结果
     */
    public static List<String> getCustomFuncOfScript(String originRuleScript) {
        // ruleScript is carried across enum values, so later functions are searched in a script
        // whose earlier calls are already unwrapped. Every call found is recorded.
        String ruleScript = originRuleScript;
        List<String> result = new ArrayList<>(1);
        for (CustomFuncEnum funcEnum : CustomFuncEnum.values()) {
            if (funcEnum == CustomFuncEnum.DATE_DIFF_UNIT) {
                continue;
            }
            String regex = funcEnum.getFuncName();
            String[] extractCustomAns = new String[4];
            // The start index is seeded with "0"; extractCustomFunc returns all nulls when nothing
            // is found, which ends this function's search.
            extractCustomAns[3] = "0";
            //extractCustomAns[3] null跟下一次提取不到数据的返回都代表跳出、
            for (; extractCustomAns[3] != null; ruleScript = assembleArray(extractCustomAns)) {
                extractCustomAns = ScriptUtils.extractCustomFunc(ruleScript, regex, Integer.parseInt(extractCustomAns[3]));

                if (extractCustomAns[1] != null) {
                    String content = extractCustomAns[1];
                    result.add(content);
                    // 目标值
                    String innerContent = content.substring(regex.length(), content.length() - 1).trim().substring(1);
                    // The call is replaced by its arguments in the next script, and the search
                    // resumes just after them. For example, in "x f(a,b) y" index 8 becomes 5,
                    // giving "x a,b y".
                    replaceStartIndexAndNewValue(innerContent, extractCustomAns);
                }
                else {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Finds the calls, then deletes their full text from the original script.
     */
    public static String replaceCustomFuncOfScript(String originRuleScript) {
        return ScriptUtils.replaceCustomFuncOfScript(getCustomFuncOfScript(originRuleScript), originRuleScript);
    }

    /**
     * 替换自定义函数脚本
     *
     * @param customFuncOfScriptList 自定义函数脚本
     * @param originRuleScript       规则脚本
     * @return 结果
     */
    public static String replaceCustomFuncOfScript(List<String> customFuncOfScriptList, String originRuleScript) {
        String replaceScript = originRuleScript;
        if (!customFuncOfScriptList.isEmpty()) {
            for (String customFuncScript : customFuncOfScriptList) {
                // A literal (non-regex) replace that removes every occurrence of the call text,
                // arguments included, e.g. "a + f(x)" becomes "a + ".
                replaceScript = replaceScript.replace(customFuncScript, "");
            }
        }
        return replaceScript;
    }


    /**
     *
     * 一级字段编号
     * @param script 脚本
     * @param  srcEntityType 保存时单据实体对象
     * @return 一级字段编号
     */
    public static String getFirstEntryNumber(String script, MainEntityType srcEntityType) {
        // Returns the first entity segment whose next segment is not an entity, so a chain
        // "bill_billObj.entry.subentry.qty" with both entries known gives "subentry". The last
        // segment is never returned, and "" is returned when nothing matches.
        String[] scripts = script.split("\\.");
        Set<String> entityNumbers = srcEntityType.getAllEntities().keySet();
        // Removing the main entity's own name keeps the root from qualifying.
        entityNumbers.remove(srcEntityType.getName());
        for (int i = 0; i < scripts.length - 1; i++) {
            if (entityNumbers.contains(scripts[i]) && !entityNumbers.contains(scripts[i + 1])) {
                return scripts[i];
            }
        }
        return "";
    }

    /**
     * 提取自定义函数
     *
     * @param script     脚本
     * @param regex      函数名
     * @param startIndex 起始下标
     * @return 结果
     */
    public static String[] extractCustomFunc(String script, String regex, int startIndex) {

        // Result layout: [0] text before the call, [1] the call, [2] text after it, [3] the next
        // search index as text; all four stay null when no call is found.
        String[] ans = new String[4];
        String ansScript = null;
        int firstIndex = 0;
        int endIndex = 0;

        // Searching stops at the first balanced call or when the name no longer occurs after
        // startIndex.
        while (script.indexOf(regex, startIndex) != -1 && ansScript == null) {
            // i为函数名在script中的起始位置
            int i = script.indexOf(regex, startIndex);
            char[] charArray = script.toCharArray();
            int leftcount = 0;
            // 函数名位于脚本末尾时也要向后推进，避免重复查找同一位置
            startIndex = i + regex.length();

            for (int j = i + regex.length(); j < charArray.length; j++) {
                // Before the first '(' only spaces may follow the name; any other character means
                // this occurrence is not a call, and the search resumes there. Inside parentheses
                // every character is consumed, e.g. "f (a(b))" reaches depth 2 and closes at its
                // last ')'.
                if (leftcount != 0 || charArray[j] == ' ' || charArray[j] == '(') {
                    if (charArray[j] == '(') {
                        leftcount++;
                    } else if (charArray[j] == ')') {
                        leftcount--;
                        if (leftcount == 0) {
                            ansScript = script.substring(i, j + 1);
                            firstIndex = i;
                            endIndex = j + 1;
                            startIndex = j + 1;
                            break;
                        }
                    }
                } else {
                    startIndex = j;
                    break;
                }
                // An unclosed call runs to the end of the script, and the next search starts from
                // the last character.
                if (j == charArray.length - 1) {
                    startIndex = j;
                }
            }
        }
        if (ansScript == null) {
            return ans;
        } else {
            ans[0] = script.substring(0, firstIndex);
            ans[1] = ansScript;
            ans[2] = script.substring(endIndex, script.length());
            ans[3] = String.valueOf(startIndex);
            return ans;
        }
    }


    /**
     * Joins the first three parts and skips nulls and the index, e.g. "x ", "a,b", " y" give "x
     * a,b y".
     */
    public static String assembleArray(String[] extractCustomAns) {
        StringBuilder ans = new StringBuilder();
        int i = 0;
        for (String extractCustomAn : extractCustomAns) {
            if (extractCustomAn != null && i < 3) {
                ans.append(extractCustomAn);
            }
            i++;
        }
        return ans.toString();
    }


    public static void replaceStartIndexAndNewValue(String newValue, String[] extractCustomAns) {
        String oldValue = extractCustomAns[1];
        int startIndex = Integer.parseInt(extractCustomAns[3]);

        // The index moves by the change in length and is clamped at 0, e.g. start 8 with a
        // 6-character call replaced by 3 characters gives 5.
        int newStartIndex = startIndex + newValue.length() - oldValue.length();
        newStartIndex = newStartIndex > 0 ? newStartIndex : 0;
        extractCustomAns[3] = String.valueOf(newStartIndex);
        extractCustomAns[1] = newValue;
    }


}
