/*
 * Works out which rows of two bill entries belong together under a cross-entry filter, and which
 * check rules compare fields of exactly those two entries. getEntryRowIndexRelation parses the
 * filter rows into Conditions and takes the row pairs left after the start condition from
 * NoEntryRowRelation. It keeps only the pairs a PairMatcher accepts: each condition becomes a T or
 * F token, and BoolParser evaluates those tokens with their brackets and AND/OR. matchEntryNumber
 * rewrites each rule script with replaceCustomFunc, then parseCompare and operandEntry reduce it
 * to a single comparison between two entry fields. splitEntry separates an entry name from a field
 * path for both.
 */
package kd.data.idi.engine.customrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICompareType;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.engine.ExecutorHelper;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.ScriptUtils;
import kd.data.idi.engine.functions.CustomFuncEnum;
import kd.data.idi.engine.functions.CustomFuncSpecialDeal;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.ObjectValueCompareUtil;

/**
 * 跨分录关联规则：按跨分录条件（分录A.字段 = 分录B.字段）建立两个分录行之间的对应关系，
 * 并从检查规则中找出比较这两个分录字段的规则。
 */
public class EntryRowRelation {

    /**
     * Tried in this order at each position, so two-character operators win over their
     * one-character prefixes: in "a >= b" the match is ">=", not ">", and "==" is found before
     * "=".
     */
    private static final String[] OPERATORS = {">=", "<=", "==", "!=", ">", "<", "="};

    private EntryRowRelation() {
    }

    /**
     * 解析检查规则为 "分录.字段 运算符 分录.字段" 的形式，只保留比较跨分录条件所涉及两个分录的规则。
     * 已计算的自定义函数替换为其值，尚未计算的函数只保留参数。
     *
     * @param decisionRules  检查规则
     * @param crossEntryRule 跨分录条件
     * @param entity         源单实体标识
     * @param mainType       源单实体类型
     * @param funcValueMap   自定义函数值
     * @return 规则解析结果，规则序号为在 decisionRules 中的位置
     */
    public static List<DecisionRuleAnalysisDTO> matchEntryNumber(List<DecisionRule> decisionRules,
                                                                 IDICondition crossEntryRule, String entity,
                                                                 MainEntityType mainType,
                                                                 Map<String, Object> funcValueMap) {
        List<DecisionRuleAnalysisDTO> result = new ArrayList<>(2);
        if (decisionRules == null || mainType == null) {
            return result;
        }
        // Both sides' entries of every parsed condition: a filter relating e1 to e2 gives {e1,
        // e2}, and one relating e1 to itself gives {e1}.
        Set<String> entryNames = entryNames(mainType);
        Set<String> crossEntries = new HashSet<>();
        for (Condition condition : parseConditions(crossEntryRule, entryNames)) {
            crossEntries.add(condition.leftEntry);
            crossEntries.add(condition.rightEntry);
        }
        if (crossEntries.isEmpty()) {
            return result;
        }
        // ruleIndex counts skipped rules too, so it stays the rule's position in decisionRules.
        for (int ruleIndex = 0; ruleIndex < decisionRules.size(); ruleIndex++) {
            DecisionRule rule = decisionRules.get(ruleIndex);
            String script = rule.getRule() == null ? null : rule.getRule().getScript();
            if (StringUtils.isEmpty(script)) {
                continue;
            }
            // The rewritten expression is what gets parsed, while the untouched script is passed
            // along for the result.
            String expr = replaceCustomFunc(script, funcValueMap);
            DecisionRuleAnalysisDTO dto = parseCompare(script, expr, entity, entryNames, ruleIndex);
            if (dto == null) {
                continue;
            }
            Set<String> ruleEntries = new HashSet<>();
            ruleEntries.add(dto.getFieldBelongEntry());
            ruleEntries.add(dto.getValueBelongEntry());
            // Set equality ignores direction: a rule e2.x > e1.y matches a filter on e1 and e2. A
            // rule inside one entry matches only a filter inside that same entry.
            if (ruleEntries.equals(crossEntries)) {
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * 按跨分录条件计算两个分录的行对应关系。父子分录时以父分录行为键、该行下子分录的行号为值；
     * 其余情况子分录按父分录顺序合并后编号。只保留满足启动条件的行。
     *
     * @param results  规则结果（此处不修改）
     * @param decision 所属决策项（用于日志）
     */
    public static EntryRowRelationDTO getEntryRowIndexRelation(IDICondition crossEntryRule, DynamicObject bill,
                                                               String entity, String startEntry,
                                                               List<Integer> startRows,
                                                               List<LinkUpBillResult> results, Decision decision) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);
        List<Condition> conditions = parseConditions(crossEntryRule, entryNames(mainType));
        if (conditions.isEmpty() || bill == null) {
            return new EntryRowRelationDTO();
        }
        Set<String> entries = new LinkedHashSet<>();
        for (Condition condition : conditions) {
            entries.add(condition.leftEntry);
            entries.add(condition.rightEntry);
        }
        // The limit counts distinct entries across all conditions, so e1=e2 together with e2=e3
        // gives three and is rejected.
        if (entries.size() > 2) {
            throw new KDBizException(ResManager.loadKDString("仅支持配置两个分录间的跨分录关联规则，请修改。",
                "EntryRowRelation_0", "data-idi-core", new Object[0]));
        }
        // LinkedHashSet keeps the order of first appearance, so first is the left entry of the
        // first condition. When only one entry is named, second is the same entry.
        List<String> entryList = new ArrayList<>(entries);
        String first = entryList.get(0);
        String second = entryList.size() > 1 ? entryList.get(1) : first;
        PairMatcher matcher = new PairMatcher(conditions, first);
        // every row pair of the two entries after the start condition, as without a row relation;
        // the cross-entry condition keeps the pairs that match
        EntryRowRelationDTO dto = NoEntryRowRelation.getEntryRowRelationDTO(first, second, bill, entity, startEntry,
            startRows == null ? new ArrayList<>() : startRows);
        Map<Integer, Set<Integer>> pairs = dto.getEntryIdMap();
        // The candidate pairs are taken out and the map is cleared, so addEntryIdMap rebuilds it
        // with only the pairs that match.
        dto.setEntryIdMap(null);
        if (pairs != null) {
            pairs.forEach((index, targets) -> targets.forEach(target -> {
                // index is a row of the entry named by getEntryFlag. For a true sub-entry, target
                // indexes the sub-entry rows under that row; otherwise target is a row of the
                // target entry.
                DynamicObject row = dto.getEntryCollectionMap().get(dto.getEntryFlag()).get(index);
                DynamicObject targetRow = dto.isTrueSubEntry() ? dto.getTrueSubEntryCollectionMap().get(index).get(target)
                    : dto.getEntryCollectionMap().get(dto.getTargetEntryFlag()).get(target);
                // match expects the first entry's row first, so the arguments are swapped when the
                // DTO is keyed by the second entry.
                if (first.equals(dto.getEntryFlag()) ? matcher.match(row, targetRow) : matcher.match(targetRow, row)) {
                    dto.addEntryIdMap(index, target);
                }
            }));
        }
        SchemaExecutorLogger.info("idi cross entry relation %s : %s -> %s %s",
            decision == null ? "" : decision.getName(), dto.getEntryFlag(), dto.getTargetEntryFlag(),
            IDIJSONUtils.toJsonString(dto.getEntryIdMap()));
        return dto;
    }

    /**
     * The entity's own name is removed, so only real entries count as path prefixes.
     */
    private static Set<String> entryNames(MainEntityType mainType) {
        Set<String> names = new HashSet<>(mainType.getAllEntities().keySet());
        names.remove(mainType.getName());
        return names;
    }

    // ------------------------------------------------------------------ cross-entry condition

    /**
     * One row of the cross-entry filter: "entry.field" (field name) equals "entry.field" (first
     * value), with its brackets and its logic towards the next row ("1" is OR).
     */
    private static final class Condition {
        private String leftEntry;
        /**
         * Field path after the entry; it may still contain dots, as in bd.name.
         */
        private String leftPath;
        private String rightEntry;
        private String rightPath;
        private String leftBracket;
        private String rightBracket;
        /**
         * Joins this condition to the next one, so the last condition's flag is never used.
         */
        private boolean or;
    }

    /**
     * A row is skipped when it has no field name, when its first value is missing, is not a
     * FilterValue or has a null value, or when either side lacks an entry prefix. The list can
     * therefore be empty.
     */
    private static List<Condition> parseConditions(IDICondition crossEntryRule, Set<String> entryNames) {
        List<Condition> conditions = new ArrayList<>(2);
        if (crossEntryRule == null || crossEntryRule.getFilterCondition() == null
            || crossEntryRule.getFilterCondition().getFilterRow() == null) {
            return conditions;
        }
        for (SimpleFilterRow row : crossEntryRule.getFilterCondition().getFilterRow()) {
            List<?> values = row.getValue();
            if (StringUtils.isEmpty(row.getFieldName()) || values == null || values.isEmpty()
                || !(values.get(0) instanceof FilterValue) || ((FilterValue) values.get(0)).getValue() == null) {
                continue;
            }
            String[] left = splitEntry(row.getFieldName(), entryNames);
            String[] right = splitEntry(((FilterValue) values.get(0)).getValue().toString(), entryNames);
            if (left == null || right == null) {
                continue;
            }
            Condition condition = new Condition();
            condition.leftEntry = left[0];
            condition.leftPath = left[1];
            condition.rightEntry = right[0];
            condition.rightPath = right[1];
            // Null brackets become empty strings so that addBrackets can loop over them.
            condition.leftBracket = row.getLeftBracket() == null ? "" : row.getLeftBracket();
            condition.rightBracket = row.getRightBracket() == null ? "" : row.getRightBracket();
            condition.or = "1".equals(row.getLogic());
            conditions.add(condition);
        }
        return conditions;
    }

    /**
     * "entry.sub.field" gives {sub, field}: the deepest leading entry and the rest of the path.
     */
    private static String[] splitEntry(String path, Set<String> entryNames) {
        // With entries e1 and sub, "e1.sub.bd.name" walks e1 and sub and stops at bd, giving {sub,
        // bd.name}. The last segment is never taken as an entry, so "e1" alone gives null.
        String[] segs = path.trim().split("\\.");
        String entry = null;
        int index = 0;
        while (index < segs.length - 1 && entryNames.contains(segs[index])) {
            entry = segs[index];
            index++;
        }
        // Without an entry prefix the path gives null, and the caller drops that condition or
        // operand.
        if (entry == null) {
            return null;
        }
        StringBuilder rest = new StringBuilder();
        for (int i = index; i < segs.length; i++) {
            if (rest.length() > 0) {
                rest.append('.');
            }
            rest.append(segs[i]);
        }
        return new String[] {entry, rest.toString()};
    }

    /**
     * Evaluates the cross-entry filter for one pair of rows; each row's values are read once.
     */
    private static final class PairMatcher {
        private final List<Condition> conditions;
        private final String firstEntry;
        /**
         * Keyed by identity, so a row that appears in many pairs is read once. The cache lives as
         * long as the matcher, and each call of getEntryRowIndexRelation makes its own matcher.
         */
        private final Map<DynamicObject, Map<String, Object>> cache = new IdentityHashMap<>();

        private PairMatcher(List<Condition> conditions, String firstEntry) {
            this.conditions = conditions;
            this.firstEntry = firstEntry;
        }

        private boolean match(DynamicObject firstRow, DynamicObject secondRow) {
            List<String> tokens = new ArrayList<>(conditions.size() * 4);
            for (int i = 0; i < conditions.size(); i++) {
                Condition condition = conditions.get(i);
                // A side that names the first entry reads firstRow, and a side naming any other
                // entry reads secondRow.
                DynamicObject leftRow = condition.leftEntry.equals(firstEntry) ? firstRow : secondRow;
                // When both sides name the first entry, the right side reads secondRow, so e1.a =
                // e1.b compares a of one row with b of the other row.
                DynamicObject rightRow = condition.rightEntry.equals(firstEntry)
                    && !condition.leftEntry.equals(condition.rightEntry) ? firstRow : secondRow;
                boolean equal = same(value(leftRow, condition.leftPath), value(rightRow, condition.rightPath));
                // Example: condition A with left bracket "(" and OR, then condition B with right
                // bracket ")". If A is true and B false, the tokens are ( T | F ), which parse to
                // true.
                addBrackets(tokens, condition.leftBracket, "(");
                tokens.add(equal ? "T" : "F");
                addBrackets(tokens, condition.rightBracket, ")");
                if (i < conditions.size() - 1) {
                    tokens.add(condition.or ? "|" : "&");
                }
            }
            return new BoolParser(tokens).parse();
        }

        private Object value(DynamicObject row, String path) {
            Map<String, Object> rowValues = cache.computeIfAbsent(row, k -> new HashMap<>(4));
            // containsKey keeps a stored null apart from a path that has not been read yet.
            if (!rowValues.containsKey(path)) {
                rowValues.put(path, normalize(ExecutorHelper.getValueByName(row, path, false)));
            }
            return rowValues.get(path);
        }

        /**
         * Adds one token for each matching character, so "((" gives two "(" tokens and any other
         * character is ignored.
         */
        private static void addBrackets(List<String> tokens, String brackets, String token) {
            for (char c : brackets.toCharArray()) {
                if (token.charAt(0) == c) {
                    tokens.add(token);
                }
            }
        }
    }

    /**
     * Base data compares by its primary key and multilingual text by its locale value; any other
     * value passes through unchanged.
     */
    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) value).getLocaleValue();
        }
        return value;
    }

    /**
     * Empty values never relate two rows.
     */
    private static boolean same(Object left, Object right) {
        // A null or empty string on either side gives false, so two rows with blank fields are
        // never paired.
        if (left == null || right == null || "".equals(left) || "".equals(right)) {
            return false;
        }
        // Falls back to comparing text, so for example a Long 100 and the String "100" count as
        // equal even when valueCompare says no.
        return ObjectValueCompareUtil.valueCompare(left, right, IDICompareType.BOOLEAN_EQUALS)
            || String.valueOf(left).equals(String.valueOf(right));
    }

    /**
     * Tokens "T", "F", "(", ")", "&", "|"; AND binds tighter than OR, a missing ")" closes at the
     * end.
     */
    private static final class BoolParser {
        private final List<String> tokens;
        private int pos;

        private BoolParser(List<String> tokens) {
            this.tokens = tokens;
        }

        private boolean parse() {
            // An empty token list parses as true.
            return tokens.isEmpty() || or();
        }

        private boolean or() {
            // Example: T & F | T. The first and() gives F, then the | reads and() as T, so the
            // result is T.
            boolean value = and();
            while (pos < tokens.size() && "|".equals(tokens.get(pos))) {
                pos++;
                // The call comes before the non-short-circuit |, so the right operand's tokens are
                // always consumed even when value is already true.
                value = and() | value;
            }
            return value;
        }

        private boolean and() {
            boolean value = factor();
            while (pos < tokens.size() && "&".equals(tokens.get(pos))) {
                pos++;
                value = factor() & value;
            }
            return value;
        }

        private boolean factor() {
            // Running out of tokens, for example after a trailing operator, reads as false.
            if (pos >= tokens.size()) {
                return false;
            }
            String token = tokens.get(pos++);
            if ("(".equals(token)) {
                boolean value = or();
                // A missing ")" is tolerated, and the group then closes at the end of the tokens.
                if (pos < tokens.size() && ")".equals(tokens.get(pos))) {
                    pos++;
                }
                return value;
            }
            // Any token other than "T" counts as false here and is consumed, including a stray ")"
            // or operator.
            return "T".equals(token);
        }
    }

    // ------------------------------------------------------------------ rule scripts

    /**
     * Computed custom functions become their values; the others keep only their arguments, so the
     * fields they compare are still seen.
     */
    private static String replaceCustomFunc(String script, Map<String, Object> funcValueMap) {
        String result = script;
        for (CustomFuncEnum funcEnum : CustomFuncEnum.values()) {
            // dateDiffUnit calls are left exactly as written.
            if (funcEnum == CustomFuncEnum.DATE_DIFF_UNIT) {
                continue;
            }
            String funcName = funcEnum.getFuncName();
            int offset = 0;
            while (true) {
                // parts holds the text before the call, the call itself (null when no call is
                // found from offset), and the text after it.
                String[] parts = ScriptUtils.extractCustomFunc(result, funcName, offset);
                if (parts[1] == null) {
                    break;
                }
                String call = parts[1];
                // Spaces are removed and the call is normalized by CustomFuncSpecialDeal, which
                // gives the key used to look up funcValueMap.
                String key = CustomFuncSpecialDeal.specialDeal(call.replace(" ", ""));
                Object value = funcValueMap == null ? null : funcValueMap.get(key);
                // inner is the argument text between the first "(" and the last character, so the
                // key is expected to end with ")".
                String inner = key.substring(key.indexOf('(') + 1, key.length() - 1);
                String replacement;
                // A missing value or a Map value counts as not computed, and then only the
                // arguments are kept.
                if (value != null && !(value instanceof Map)) {
                    replacement = value.toString();
                } else {
                    // For sum_entry with a scale, only the first argument is kept: the arguments
                    // "x,2" become "x".
                    replacement = funcEnum == CustomFuncEnum.SUM_ENTRY && inner.contains(",")
                        ? inner.substring(0, inner.indexOf(',')) : inner;
                }
                result = parts[0] + replacement + parts[2];
                // The search resumes after the inserted text, so a value or argument that itself
                // contains the function name is not rewritten again.
                offset = parts[0].length() + replacement.length();
            }
        }
        return result;
    }

    /**
     * "a_billObj.e1.f1 == a_billObj.e2.f2" gives the entries, fields and operator; anything else
     * (no operator, more than one comparison, a side that is not an entry field) gives null.
     */
    private static DecisionRuleAnalysisDTO parseCompare(String ruleScript, String expr, String entity,
                                                        Set<String> entryNames, int ruleIndex) {
        // Both CustomFuncSpecialDeal passes run before the outer parentheses are stripped.
        String text = CustomFuncSpecialDeal.removeDataIndex(CustomFuncSpecialDeal.removeValueToStringFunc(expr));
        text = stripParentheses(text.trim());
        // Any && or || means more than one comparison, so the rule is not analyzed.
        if (text.contains("&&") || text.contains("||")) {
            return null;
        }
        int opIndex = -1;
        String operator = null;
        int depth = 0;
        // Finds the first operator at bracket depth zero; operators inside parentheses, such as in
        // function arguments, are passed over.
        for (int i = 0; i < text.length() && operator == null; i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0) {
                for (String op : OPERATORS) {
                    if (text.startsWith(op, i)) {
                        opIndex = i;
                        operator = op;
                        break;
                    }
                }
            }
        }
        if (operator == null) {
            return null;
        }
        String[] left = operandEntry(stripParentheses(text.substring(0, opIndex).trim()), entity, entryNames);
        String[] right = operandEntry(stripParentheses(text.substring(opIndex + operator.length()).trim()), entity,
            entryNames);
        if (left == null || right == null) {
            return null;
        }
        // "=" and "==" both become BOOLEAN_EQUALS, and any other operator goes through
        // typeToCompareType.
        IDICompareType compareType = "=".equals(operator) || "==".equals(operator) ? IDICompareType.BOOLEAN_EQUALS
            : IDICompareType.typeToCompareType(operator);
        return new DecisionRuleAnalysisDTO(ruleScript, compareType, left[0], left[1], right[0], right[1], ruleIndex);
    }

    /**
     * "entity_billObj.e1.f1" gives {e1, f1}; for "e1.bd.name" the compared property is "bd".
     */
    private static String[] operandEntry(String operand, String entity, Set<String> entryNames) {
        // The pattern is built on each call from the entity key and quoted so it matches
        // literally. The operand must be nothing but the path, so a function call or a literal
        // does not match.
        Pattern pattern = Pattern.compile("^" + Pattern.quote(entity + "_billObj.") + "([A-Za-z0-9_.]+)$");
        Matcher matcher = pattern.matcher(operand);
        if (!matcher.matches()) {
            return null;
        }
        String[] entryAndPath = splitEntry(matcher.group(1), entryNames);
        if (entryAndPath == null) {
            return null;
        }
        // Only the first segment after the entry is kept, so rules on different sub-properties of
        // the same base data field point to the same property.
        String prop = entryAndPath[1].split("\\.")[0];
        return new String[] {entryAndPath[0], prop};
    }

    private static String stripParentheses(String text) {
        String result = text;
        // Strips parentheses only while one pair wraps the whole text: "(a) == (b)" is left as it
        // is, and "((a == b))" becomes "a == b".
        while (result.startsWith("(") && result.endsWith(")") && enclosed(result)) {
            result = result.substring(1, result.length() - 1).trim();
        }
        return result;
    }

    /**
     * True when the first "(" closes at the last character.
     */
    private static boolean enclosed(String text) {
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                // Reaching depth zero before the last character means the first group closed
                // early.
                if (depth == 0 && i < text.length() - 1) {
                    return false;
                }
            }
        }
        // Unbalanced text, whose depth does not return to zero, is not treated as enclosed.
        return depth == 0;
    }
}
