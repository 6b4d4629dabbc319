/*
 * Normalizes the text of one custom function call before its arguments are parsed. Each
 * valueToString(x) wrapper is replaced by x, then every bracketed digit index such as [0] is
 * deleted. E.g. subset(valueToString(A[0]),B) becomes subset(A,B).
 */
package kd.data.idi.engine.functions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.data.idi.engine.ScriptUtils;

/**
 * @Description 自定义函数特殊处理工具类，处理自定义函数中嵌套的平台内置函数及数据索引
 */
public class CustomFuncSpecialDeal {

    /**
     * 自定义函数特殊处理操作，这里只处理自定义函数中嵌套了平台内置函数的情况，内置函数有的处理有的不处理
     * @param customScript 原自定义函数
     * @return 处理后的函数结果
     */
    public static String specialDeal(String customScript){
        String resultChain = customScript;
        // 处理valueToString，去掉该函数只保留其参数
        resultChain = removeValueToStringFunc(resultChain);
        // 处理规则中带上的数据索引[0]这种情况
        resultChain = removeDataIndex(resultChain);
        return resultChain;
    }

    /**
     * 删除函数中的valueToString()方法
     * @param customScript 原自定义函数
     * @return 处理后的函数脚本
     * */
    public static String removeValueToStringFunc(String customScript){
        String resultChain = customScript;
        String regex = "valueToString";
        String[] extractCustomAns = new String[]{"","","","0"};
        while (extractCustomAns[3] != null){
            // Each round finds the next valueToString call, starting from the index in element 3,
            // and swaps it for its argument. A null match ends the loop.
            extractCustomAns = ScriptUtils.extractCustomFunc(resultChain, regex, Integer.parseInt(extractCustomAns[3]));
            String content = extractCustomAns[1];
            if (content == null){
                break;
            }
            // 去掉valueToString(和后方的)
            String innerContent = content.substring(regex.length(), content.length() - 1).trim();
            // 去掉前方的(
            innerContent = innerContent.substring(1);
            ScriptUtils.replaceStartIndexAndNewValue(innerContent, extractCustomAns);
            resultChain = ScriptUtils.assembleArray(extractCustomAns);
        }
        return resultChain;
    }

    /**
     * 处理规则中带上数据索引[0]这种情况
     * @param customScript 原自定义函数
     * @return 处理后的函数结果
     */
    public static String removeDataIndex(String customScript){
        String resultChain = customScript;
        //[1701]
        String regex = "\\[([0-9]*?)\\]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(resultChain);
        while (matcher.find()){
            String funcStr = matcher.group();
            // replace removes every copy of the matched text at once. The matcher keeps scanning
            // the unchanged original string, so a later match of the same text removes nothing
            // more.
            resultChain = resultChain.replace(funcStr, "");
        }
        return resultChain;
    }
}
