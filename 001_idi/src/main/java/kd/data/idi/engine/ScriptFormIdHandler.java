/*
 * Rewrites entity numbers that begin with a digit by putting "idi" in front of them, both in
 * script text and in the keys of the parameter map, so that no name in either begins with a digit.
 * runScript rewrites the source entity, then the target entity if it differs, and runs the script
 * engine with the same map. The map is changed in place, so its renamed keys stay visible to the
 * caller afterwards. extractVariables applies the same rewrite to a private copy of the script,
 * asks the engine for the variables, and maps the prefixed names back to the original numbers.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.util.StringUtils;

public class ScriptFormIdHandler {

    /**
     * Text put in front of digit-leading entity numbers; extractVariables also uses it to
     * recognise rewritten names and undo the rewrite.
     */
    private static final String preFix = "idi";
    /**
     * Used with matches(), so the whole string must be a digit followed only by non-whitespace
     * characters: "1bill" matches, while "1 bill" and "bill1" do not.
     */
    private static final Pattern pa = Pattern.compile("^\\d\\S*$");

    /**
     * @param sourceEntity 源单单据编码
     * @param targetEntity 目标单单据编码
     * @param paramMap     源单数据包工厂 key:源单Entity_billObj  target_Entity.billObj
     * @param script       脚本
     * @return 结果   
     */
    public static Object runScript(final String sourceEntity, final String targetEntity, final Map<String, Object> paramMap, final String script) {
        SchemaExecutorLogger.info("ScriptFormIdHandler runScript, sourceEntity : %s, targetEntity : %s", sourceEntity, targetEntity);
        SchemaExecutorLogger.info("before process sourceEntity, script:%s", script);
        // paramMap is modified here, so the source keys are already renamed before the target
        // entity is processed.
        final String sourceProcessScript = processNumberEntity(sourceEntity, paramMap, script);
        SchemaExecutorLogger.info("after process sourceEntity, script:%s", sourceProcessScript);
        long startTime = System.currentTimeMillis();
        final Object result;
        // A self-referencing rule has one entity name, so it is processed only once.
        if (!sourceEntity.equals(targetEntity)) {
            // The target rewrite runs on the already rewritten script, so both entities end up
            // prefixed in one text.
            String finalScripr = processNumberEntity(targetEntity, paramMap, sourceProcessScript);
            SchemaExecutorLogger.info("after process targetEntity, script:%s", finalScripr);
            result = ScriptEngine.getEngine().runScript(finalScripr, paramMap);
        } else {
            result = ScriptEngine.getEngine().runScript(sourceProcessScript, paramMap);
        }
        // startTime was taken after the source rewrite, so the logged time covers only the target
        // rewrite and the script run.
        SchemaExecutorLogger.info("run script。cost： " + (System.currentTimeMillis() - startTime));
        return result;
    }


    /**
     * Applies only when entitynumber starts with a digit: every paramMap key starting with it is
     * re-keyed, and every occurrence in the script not preceded by an identifier character is
     * replaced, e.g. "1bill_billObj" becomes
     * "idi1bill_billObj".
     */
    protected static String processNumberEntity(String entitynumber, Map<String, Object> paramMap, String script) {
        SchemaExecutorLogger.info("start processNumberEntity entity:" + entitynumber);
        long startTime = System.currentTimeMillis();
        // Names that do not start with a digit leave both paramMap and the script untouched.
        if (isStartWithNumber(entitynumber)) {
            SchemaExecutorLogger.info("need processNumberEntity cost:" + (System.currentTimeMillis() - startTime));
            startTime = System.currentTimeMillis();
            String newEntity = preFix + entitynumber;
            Set<String> keySet = paramMap.keySet();
            // The keys are copied first because the loop removes and puts entries while it walks
            // them.
            List<String> keyList = new ArrayList<>(keySet);
            for (String key : keyList) {
                if (key.startsWith(entitynumber)) {
                    Object billObj = paramMap.remove(key);
                    // Every occurrence of the number inside the key is replaced, e.g.
                    // "1bill_billObj" becomes "idi1bill_billObj".
                    String newBillObjParamKey = key.replaceAll(entitynumber, newEntity);
                    paramMap.put(newBillObjParamKey, billObj);
                }
            }
            SchemaExecutorLogger.info("processNumberEntity cost:" + (System.currentTimeMillis() - startTime));
            return prefixEntity(script, entitynumber, newEntity);
        }
        SchemaExecutorLogger.info("not need processNumberEntity cost:" + (System.currentTimeMillis() - startTime));
        return script;
    }

    private static String prefixEntity(String text, String entityNumber, String newEntity) {
        // The lookbehind skips matches preceded by a word character or '$', so "x1bill" is left
        // alone and an already rewritten "idi1bill" is not prefixed a second time.
        return text.replaceAll("(?<![\\w$])(?:" + entityNumber + ")", newEntity);
    }


    protected static boolean isStartWithNumber(String entityNumber) {
        // Null or empty numbers count as not starting with a digit.
        if (StringUtils.isNotEmpty(entityNumber)) {
            Matcher m = pa.matcher(entityNumber);
            return m.matches();
        }
        return false;
    }


    /**
     * A null or empty entityNumbers array returns an empty set without calling the engine;
     * otherwise the engine sees the prefixed names and the result holds the original spellings.
     */
    public static Set<String> extractVariables(String script, String[] entityNumbers) {
        Set<String> fieldSet = new HashSet<>(10);
        if (entityNumbers != null && entityNumbers.length > 0) {
            String entityReplaceScript = script;
            Map<String, String> newEntityMap = new HashMap<>(entityNumbers.length);

            for (String entityNumber : entityNumbers) {
                if (isStartWithNumber(entityNumber)) {
                    String newEntity = preFix + entityNumber;
                    // Duplicate numbers in the array are rewritten once, because the map key is
                    // checked first.
                    if (!newEntityMap.containsKey(newEntity)) {
                        newEntityMap.put(newEntity, entityNumber);
                        entityReplaceScript = prefixEntity(entityReplaceScript, entityNumber, newEntity);
                    }
                }
            }
            Set<String> scriptFieldSet = ScriptEngine.getEngine().extractVariables(entityReplaceScript);
            for (String scriptField : scriptFieldSet) {
                String oldField = scriptField;
                for (Map.Entry<String, String> stringStringEntry : newEntityMap.entrySet()) {
                    String newEntity = stringStringEntry.getKey();
                    // Only the first matching prefix is undone, e.g. "idi1bill_billObj.amount"
                    // gives back "1bill_billObj.amount".
                    if (oldField.startsWith(newEntity)) {
                        oldField = oldField.replaceAll(newEntity, stringStringEntry.getValue());
                        //单据编码不会重复不需要再替换了
                        break;
                    }
                }
                // Variables that carry no prefix, including those of bills not starting with a
                // digit, are added unchanged.
                fieldSet.add(oldField);
            }
        }
        return fieldSet;
    }

}
