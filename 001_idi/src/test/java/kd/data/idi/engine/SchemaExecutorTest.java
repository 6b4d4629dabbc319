/*
 * Checks the score and per-decision results of a whole schema run. A bill type is declared once,
 * and each test saves a bill whose amount decides which rule fires. The schema is run through
 * TestBills.run, and the test reads the decision results of the first area. A disabled decision
 * leaves no result, and a decision whose target bill cannot be found is listed with status none.
 * The no-score mode leaves deduct percents null and the score at -1.
 */
package kd.data.idi.engine;

import static kd.data.idi.TestBills.create;
import static kd.data.idi.TestBills.decision;
import static kd.data.idi.TestBills.linkup;
import static kd.data.idi.TestBills.rule;
import static kd.data.idi.TestBills.run;
import static kd.data.idi.TestBills.save;
import static kd.data.idi.TestBills.schema;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.TestBills;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.BillInfo;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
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
    /**
     * OBJ is the name rule scripts use for the bill, so conditions are written as OBJ + ".amount".
     */
    private static final String BILL = "idi_t_exebill";
    private static final String OBJ = BILL + "_billObj";

    @BeforeAll
    static void declareBillType() {
        // Runs once before all tests, so every bill saved below has the billno and amount fields.
        TestBills.declare(BILL, "billno:text", "amount:decimal");
    }

    /**
     * The bill number is built from the amount, for example "B-150", and the id returned by save
     * is what run loads.
     */
    private static Long saveBill(String amount) {
        DynamicObject bill = create(BILL);
        bill.set("billno", "B-" + amount);
        bill.set("amount", new BigDecimal(amount));
        return save(bill);
    }

    @Test
    void scoresEnabledDecisionsAndKeepsFailuresOutOfTheScore() {
        // The rules are tried in order: "large" fires above 100 and deducts 25 percent, and
        // "other" has no condition and deducts nothing.
        Decision amount = linkup("amount", 40, Relation.SELF, rule("large", OBJ + ".amount > 100", 25, null),
            rule("other", null, 0, null));
        // The disabled decision is expected to produce no result at all, which is why only two
        // results come back.
        Decision disabled = linkup("disabled", 30, Relation.SELF, rule("any", null, 100, null));
        disabled.setEnabled(false);
        // The match bill is an entity type with no saved bills, so the lookup fails and the show
        // text is the decision name plus the failure text.
        Decision future = decision("future", MatchType.FUTURE.getType(), 30);
        BillInfo upstream = new BillInfo();
        upstream.setEntityNumber("idi_t_nosuchbill");
        future.setMatchBill(upstream);
        future.setTimeLine(new TimeLine());
        Schema schema = schema(amount, disabled, future);

        SchemaResult result = run(schema, BILL, saveBill("150"));
        List<DecisionResult> results = result.getAreaResults().get(0).getDecisionResults();
        assertEquals(2, results.size());
        assertEquals(new BigDecimal(25), results.get(0).getDeductPercent().stripTrailingZeros());
        assertEquals("none", results.get(1).getStatus());
        assertEquals("future:目标单未找到", results.get(1).getShowText());
        // 40 marks less 25% is 30; the failed decision adds nothing and the disabled one is skipped
        assertEquals(30, result.getScore());

        // At 80 only the fallback rule matches, so nothing is deducted and the single decision
        // keeps all 40 marks.
        assertEquals(40, run(schema(amount), BILL, saveBill("80")).getScore());
    }

    @Test
    void noScoreModeLeavesTheScoreUnset() {
        Schema schema = schema(linkup("amount", 40, Relation.SELF, rule("large", OBJ + ".amount > 100", 25, null)));
        // With NOSCORE the rule still runs but no percent is kept, and the score stays -1.
        schema.setAnalysisMode(AnalysisMode.NOSCORE.getType());
        SchemaResult result = run(schema, BILL, saveBill("150"));
        assertNull(result.getAreaResults().get(0).getDecisionResults().get(0).getDeductPercent());
        assertEquals(-1, result.getScore());
    }
}
