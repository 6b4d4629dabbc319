package kd.data.idi.engine;

import static kd.data.idi.TestBills.condition;
import static kd.data.idi.TestBills.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.engine.linkupbill.EntryIndexRelation;

class ScriptEngineTest {
    private static final String BILL = "idi_t_scriptbill";
    private static final String OBJ = BILL + "_billObj";

    @BeforeAll
    static void declareBillType() {
        MainEntityType type = new MainEntityType(BILL);
        type.addProperty(prop(new TextProp(), "billno", "单据编号"));
        type.addProperty(prop(new DecimalProp(), "amount", "金额"));
        EntryType rowType = new EntryType("entry");
        rowType.addProperty(prop(new DecimalProp(), "qty", "数量"));
        type.addProperty(new EntryProp("entry", rowType));
        EntityMetadataCache.register(type);
    }

    private static DynamicProperty prop(DynamicProperty p, String name, String caption) {
        p.setName(name);
        p.setDisplayName(new LocaleString(caption));
        return p;
    }

    private static DynamicObject bill(String amount, int... qtys) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(BILL));
        bill.set("billno", "T-001");
        bill.set("amount", amount == null ? null : new BigDecimal(amount));
        for (int qty : qtys) {
            bill.getDynamicObjectCollection("entry").addNew().set("qty", BigDecimal.valueOf(qty));
        }
        return bill;
    }

    private static Map<String, Object> ctx(DynamicObject bill) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put(OBJ, bill);
        return ctx;
    }

    @Test
    void ruleChainReturnsPercentAndSetsIndexAndVeto() {
        Decision decision = new Decision();
        DecisionRule medium = rule("medium", OBJ + ".amount > 100", 30, null);
        medium.setCheckVote(true);
        decision.setRules(Arrays.asList(rule("large", OBJ + ".amount > 1000", 50, null), medium,
            rule("other", null, 5, null)));
        SelfBillDecisionExecutor executor = new SelfBillDecisionExecutor();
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
    void relationLoopMarksTheMatchingRows() {
        DynamicObject bill = bill("150", 1, 5, 8);
        String rowRule = ScriptUtils.setEntryIndexSingle(OBJ + ".entry.qty > 4", BILL, "entry",
            "_exerelationtemp_.getSrcEntryIndex()", false);
        SelfBillDecisionExecutor executor = new SelfBillDecisionExecutor();
        String script = executor.buildScriptFor(OBJ + " = _exerelationtemp_.getSrcBillObj();\n"
            + executor.buildRuleScriptFor(Collections.singletonList(rule("big qty", rowRule, 10, null))));
        List<EntryIndexRelation> relations = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            relations.add(new EntryIndexRelation(bill, "entry", i, null, null, -1, null));
        }
        Map<String, Object> ctx = ctx(bill);
        ctx.put("_exerelation_", relations);

        ScriptFormIdHandler.runScript(BILL, null, ctx, script);
        List<Integer> matchedRows = relations.stream().filter(r -> r.getMatchRuleIndex() == 0)
            .map(EntryIndexRelation::getSrcEntryIndex).collect(Collectors.toList());
        assertEquals(Arrays.asList(1, 2), matchedRows);
        assertEquals(-1, relations.get(0).getMatchRuleIndex());
    }

    @Test
    void extractVariablesWalksNestedStatements() {
        String script = "for (var i = 0; i < rowSize; i++) {\n"
            + "  if (" + OBJ + ".entry[i].qty > 1 && valueToString(" + OBJ + ".billno) == \"a\") { matchList.add(i); }\n"
            + "  else if (!" + OBJ + ".org.number) { x = " + OBJ + ".amount; }\n"
            + "  else { return other_billObj.amount * 2; }\n}";
        Set<String> vars = ScriptEngine.getEngine().extractVariables(script);
        assertTrue(vars.containsAll(Arrays.asList(OBJ + ".entry[i].qty", OBJ + ".billno", OBJ + ".org.number",
            OBJ + ".amount", "other_billObj.amount", "rowSize", "matchList")), vars.toString());

        Set<String> props = new HashSet<>();
        condition(script).extractProperties(props, BILL, new String[] {BILL});
        assertEquals(new HashSet<>(Arrays.asList("entry[i].qty", "billno", "org.number", "amount")), props);
    }

    @Test
    void customFunctionsRunWhenTheScriptWasNotPreprocessed() {
        Map<String, Object> ctx = ctx(bill("150", 2, 3, 6));
        ctx.put("start", new java.util.Date(0L));
        ctx.put("end", new java.util.Date(3L * 24 * 3600 * 1000 + 5000));
        assertEquals(true, ScriptEngine.getEngine().runScript("return sum_entry(" + OBJ + ".entry.qty) == 11"
            + " && dateDiffUnit(start, end, \"day\") == 3 && subset(" + OBJ + ".entry.qty, " + OBJ + ".entry.qty)"
            + " && !arrayDiff(" + OBJ + ".entry.qty, " + OBJ + ".entry[0].qty);", ctx));
    }

    @Test
    void scriptErrorsBecomeKDBizException() {
        Map<String, Object> ctx = ctx(bill(null));
        KDBizException nullValue = assertThrows(KDBizException.class,
            () -> ScriptEngine.getEngine().runScript("return " + OBJ + ".amount > 100;", ctx));
        assertEquals("检查字段的值为空，无法执行检查", nullValue.getMessage());
        KDBizException badScript = assertThrows(KDBizException.class,
            () -> ScriptEngine.getEngine().runScript("if (" + OBJ + ".amount > ) { return 1; }", ctx));
        assertEquals("脚本执行出错，无法执行检查", badScript.getMessage());
    }
}
