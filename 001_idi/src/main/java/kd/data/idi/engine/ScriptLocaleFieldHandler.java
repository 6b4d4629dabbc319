/*
 * Wraps every script reference to a multi-language text field of one bill in valueToString(...).
 * The variables come from ScriptFormIdHandler.extractVariables and are filtered by the bill's
 * prefix. Each remaining path is resolved against the bill's type, and only MuliLangTextProp
 * fields are rewritten.
 */
package kd.data.idi.engine;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.util.StringUtils;

public class ScriptLocaleFieldHandler {


    /**
     * A null or empty script is returned as it is; billTypes serves both the digit-prefix handling
     * of variable extraction and the choice of a self-reference prefix.
     */
    public String processLocaleField(String script, String[] billTypes, DynamicObject billObj) {
        SchemaExecutorLogger.info("script %s before handle locale field", script);
        String processScript = script;
        if (StringUtils.isNotEmpty(script)) {
            Set<String> vars = ScriptFormIdHandler.extractVariables(script, billTypes);
            if (vars != null && !vars.isEmpty()) {
                //只处理billObj不处理billObjNew
                Set<String> popSet = new HashSet<>(vars.size());
                DynamicObjectType objType = billObj.getDynamicObjectType();

                String billType = objType.getName();
                for (String scriptBillType : billTypes) {
                    // The first bill type that starts with "targetisself_" and contains the
                    // object's type name replaces that name, e.g. type "bill" with
                    // "targetisself_bill" gives the prefix "targetisself_bill_billObj.".
                    if (scriptBillType.startsWith("targetisself_") && scriptBillType.contains(billType)) {
                        billType = scriptBillType;
                        break;
                    }
                }
                // Because the prefix ends with a dot, "bill_billObjNew.x" does not start with
                // "bill_billObj." and is skipped.
                String typePrefix = billType + "_billObj.";

                for (String var : vars) {
                    if (var.startsWith(typePrefix)) {
                        popSet.add(var.substring(typePrefix.length()));
                    }
                }
                String functionFix = "valueToString(%s)";
                for (String var : popSet) {
                    // The path after the prefix, such as "entry.name", is resolved against the
                    // bill's type to the property at its end.
                    DynamicProperty prop = ExecutorHelper.getLastProp(objType, var);
                    if (prop instanceof MuliLangTextProp) {
                        String fullField = typePrefix + var;
                        // For example "bill_billObj.name" becomes
                        // "valueToString(bill_billObj.name)".
                        String functionField = String.format(functionFix, fullField);
                        // fullField is matched literally and only where no further name
                        // character follows it.
                        processScript = processScript.replaceAll(Pattern.quote(fullField) + "(?!\\w)",
                                Matcher.quoteReplacement(functionField));
                    }
                }

            }
        }
        SchemaExecutorLogger.info("script %s after handle locale field", script);
        return processScript;
    }
}
