package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.Area;
import kd.data.idi.data.BillInfo;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillConfig;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Relation;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.TimeLine;

/**
 * Runs a schema through SchemaExecutor as the services do behind the licence check: a self-bill
 * rule that deducts, a disabled decision and one that fails.
 */
class SchemaExecutorTest {
    private static final String BILL = "idi_t_exebill";
    private static final String OBJ = BILL + "_billObj";

    @BeforeAll
    static void declareBillType() {
        MainEntityType type = new MainEntityType(BILL);
        TextProp billno = new TextProp();
        billno.setName("billno");
        DecimalProp amount = new DecimalProp();
        amount.setName("amount");
        type.addProperty(billno);
        type.addProperty(amount);
        EntityMetadataCache.register(type);
    }

    static Long saveBill(String amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", "B-" + amount);
        bill.set("amount", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return (Long) bill.getPkValue();
    }

    private static DecisionRule rule(String name, String script, int percent) {
        DecisionRule rule = new DecisionRule();
        rule.setName(name);
        if (script != null) {
            IDICondition condition = new IDICondition();
            condition.setScript(script);
            rule.setRule(condition);
        }
        rule.setPercent(percent);
        rule.setDeductionGradePercent(percent);
        return rule;
    }

    private static Decision selfRule(String name, int mark, DecisionRule... rules) {
        Decision decision = new Decision();
        decision.setName(name);
        decision.setMatchType(MatchType.LINKUP_BILL.getType());
        decision.setMark(mark);
        LinkUpBillConfig config = new LinkUpBillConfig();
        config.setCheckType(LinkUpBillConfig.CheckType.CheckBillContent);
        config.setRelation(Relation.SELF);
        decision.setLinkUpBillConfig(config);
        decision.setRules(Arrays.asList(rules));
        return decision;
    }

    private static Schema schema(Decision... decisions) {
        Area area = new Area();
        area.setTitle("area");
        area.setDecision(new ArrayList<>(Arrays.asList(decisions)));
        Schema schema = new Schema();
        schema.setNumber("S-EXE");
        schema.setName("exe");
        schema.setAnalysisMode(AnalysisMode.SCORE.getType());
        schema.setArea(Arrays.asList(area));
        return schema;
    }

    @Test
    void scoresEnabledDecisionsAndKeepsFailuresOutOfTheScore() {
        Decision amount = selfRule("amount", 40, rule("large", OBJ + ".amount > 100", 25), rule("other", null, 0));
        Decision disabled = selfRule("disabled", 30, rule("any", null, 100));
        disabled.setEnabled(false);
        Decision future = new Decision();
        future.setName("future");
        future.setMatchType(MatchType.FUTURE.getType());
        future.setMark(30);
        BillInfo upstream = new BillInfo();
        upstream.setEntityNumber("idi_t_nosuchbill");
        future.setMatchBill(upstream);
        future.setTimeLine(new TimeLine());
        Schema schema = schema(amount, disabled, future);

        SchemaResult result = new SchemaExecutor().execute(schema, BILL, saveBill("150"), null);
        List<DecisionResult> results = result.getAreaResults().get(0).getDecisionResults();
        assertEquals(2, results.size());
        assertEquals(new BigDecimal(25), results.get(0).getDeductPercent().stripTrailingZeros());
        assertEquals("none", results.get(1).getStatus());
        assertEquals("future:目标单未找到", results.get(1).getShowText());
        // 40 marks less 25% is 30; the failed decision adds nothing and the disabled one is skipped
        assertEquals(30, result.getScore());

        result = new SchemaExecutor().execute(schema(amount), BILL, saveBill("80"), null);
        assertEquals(40, result.getScore());
    }

    @Test
    void noScoreModeLeavesTheScoreUnset() {
        Schema schema = schema(selfRule("amount", 40, rule("large", OBJ + ".amount > 100", 25)));
        schema.setAnalysisMode(AnalysisMode.NOSCORE.getType());
        SchemaResult result = new SchemaExecutor().execute(schema, BILL, saveBill("150"), null);
        assertNull(result.getAreaResults().get(0).getDecisionResults().get(0).getDeductPercent());
        assertEquals(-1, result.getScore());
    }
}
