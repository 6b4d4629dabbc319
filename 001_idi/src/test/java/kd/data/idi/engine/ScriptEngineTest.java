/*
 * Exercises the script engine directly and through SelfBillDecisionExecutor. Bills are built in
 * memory and bound into a context map under OBJ, the name the scripts use. The tests run the built
 * rule chain for its percent and build a result from the same script and context to read the
 * matched rule and the veto flag. They also check variable and property extraction, run-time
 * custom functions, and the conversion of null values and bad syntax into KDBizException.
 */
package kd.data.idi.engine;

import static kd.data.idi.TestBills.condition;
import static kd.data.idi.TestBills.create;
import static kd.data.idi.TestBills.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.data.idi.TestBills;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;

/**
 * The script engine the rules run on: the if-chain SelfBillDecisionExecutor builds from a
 * decision's rules, the variables it extracts from nested statements, the custom functions at run
 * time, and script errors turned into KDBizException.
 */
class ScriptEngineTest {
    private static final String BILL = "idi_t_scriptbill";
    private static final String OBJ = BILL + "_billObj";

    @BeforeAll
    static void declareBillType() {
        TestBills.declare(BILL, "billno:text", "amount:decimal", "entry.qty:decimal");
    }

    /** A bill in memory, not saved. */
    private static DynamicObject bill(String amount, int... qtys) {
        DynamicObject bill = create(BILL);
        bill.set("billno", "T-001");
        // A null amount is stored as null so the null-value error can be reached.
        bill.set("amount", amount == null ? null : new BigDecimal(amount));
        for (int qty : qtys) {
            bill.getDynamicObjectCollection("entry").addNew().set("qty", BigDecimal.valueOf(qty));
        }
        return bill;
    }

    /**
     * Scripts refer to the bill by OBJ, so this single binding is all the rule chain needs.
     */
    private static Map<String, Object> ctx(DynamicObject bill) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put(OBJ, bill);
        return ctx;
    }

    @Test
    void ruleChainReturnsPercentAndSetsIndexAndVeto() {
        Decision decision = new Decision();
        DecisionRule medium = rule("medium", OBJ + ".amount > 100", 30, null);
        // Marking "medium" as a check vote makes a match on it set the one-vote veto.
        medium.setCheckVote(true);
        decision.setRules(Arrays.asList(rule("large", OBJ + ".amount > 1000", 50, null), medium,
            rule("other", null, 5, null)));
        SelfBillDecisionExecutor executor = new SelfBillDecisionExecutor();
        // The if-chain follows the rule order: 150 fails "large" and hits "medium", which returns
        // 30 with matched index 1; 50 falls through to "other", which returns 5 with index 2 and
        // no veto.
        String script = executor.buildScript(decision.getRules());

        Map<String, Object> ctx = ctx(bill("150"));
        assertEquals(30, ((Number) ScriptEngine.getEngine().runScript(script, ctx)).intValue());
        DecisionResult result = executor.buildResult(decision, script, ctx);
        assertEquals(1, result.getMatchRule());
        assertTrue(result.isOneVoteVeto());

        ctx = ctx(bill("50"));
        assertEquals(5, ((Number) ScriptEngine.getEngine().runScript(script, ctx)).intValue());
        result = executor.buildResult(decision, script, ctx);
        assertEquals(2, result.getMatchRule());
        assertFalse(result.isOneVoteVeto());
    }

    @Test
    void extractVariablesWalksNestedStatements() {
        // The script nests for, if, else if and else, and uses indexed access, a function
        // argument, a negation, another bill object, the loop bound and matchList, so each form of
        // variable reference is present.
        String script = "for (var i = 0; i < rowSize; i++) {\n"
            + "  if (" + OBJ + ".entry[i].qty > 1 && valueToString(" + OBJ + ".billno) == \"a\") { matchList.add(i); }\n"
            + "  else if (!" + OBJ + ".org.number) { x = " + OBJ + ".amount; }\n"
            + "  else { return other_billObj.amount * 2; }\n}";
        Set<String> vars = ScriptEngine.getEngine().extractVariables(script);
        assertTrue(vars.containsAll(Arrays.asList(OBJ + ".entry[i].qty", OBJ + ".billno", OBJ + ".org.number",
            OBJ + ".amount", "other_billObj.amount", "rowSize", "matchList")), vars.toString());

        Set<String> props = new HashSet<>();
        // Only references to OBJ for BILL are kept, with the OBJ prefix removed, so
        // other_billObj.amount, rowSize and matchList drop out.
        condition(script).extractProperties(props, BILL, new String[] {BILL});
        assertEquals(new HashSet<>(Arrays.asList("entry[i].qty", "billno", "org.number", "amount")), props);
    }

    @Test
    void customFunctionsRunWhenTheScriptWasNotPreprocessed() {
        // The rows are 2, 3 and 6, so sum_entry over qty gives 11.
        Map<String, Object> ctx = ctx(bill("150", 2, 3, 6));
        ctx.put("start", new java.util.Date(0L));
        // end is three days and five seconds after start, so the day difference is 3.
        ctx.put("end", new java.util.Date(3L * 24 * 3600 * 1000 + 5000));
        assertEquals(true, ScriptEngine.getEngine().runScript("return sum_entry(" + OBJ + ".entry.qty) == 11"
            + " && dateDiffUnit(start, end, \"day\") == 3 && subset(" + OBJ + ".entry.qty, " + OBJ + ".entry.qty)"
            + " && !arrayDiff(" + OBJ + ".entry.qty, " + OBJ + ".entry[0].qty);", ctx));
    }

    @Test
    void scriptErrorsBecomeKDBizException() {
        // The bill has a null amount, so comparing it with 100 is expected to raise the null-value
        // message.
        Map<String, Object> ctx = ctx(bill(null));
        KDBizException nullValue = assertThrows(KDBizException.class,
            () -> ScriptEngine.getEngine().runScript("return " + OBJ + ".amount > 100;", ctx));
        assertEquals("检查字段的值为空，无法执行检查", nullValue.getMessage());
        KDBizException badScript = assertThrows(KDBizException.class,
            () -> ScriptEngine.getEngine().runScript("if (" + OBJ + ".amount > ) { return 1; }", ctx));
        assertEquals("脚本执行出错，无法执行检查", badScript.getMessage());
    }
}
