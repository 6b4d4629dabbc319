/*
 * Checks how a schema run turns decisions into a score and how the converters read that score.
 * Small helpers save bills with entry rows, attach a single deduction item to a linked-bill
 * decision, and pull the header texts out of the PC converter's map. Scores are traced against
 * grade bands, deduction items and start conditions, at both schema and decision level. The
 * expected numbers come from each decision's marks less the percent of the rule or item that
 * applied.
 */
package kd.data.idi.engine;

import static kd.data.idi.TestBills.condition;
import static kd.data.idi.TestBills.create;
import static kd.data.idi.TestBills.deduction;
import static kd.data.idi.TestBills.linkup;
import static kd.data.idi.TestBills.rule;
import static kd.data.idi.TestBills.run;
import static kd.data.idi.TestBills.save;
import static kd.data.idi.TestBills.schema;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.TestBills;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.BillInfo;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DeductionGradeConfig.DeductionGradeItem;
import kd.data.idi.data.GradeItem;
import kd.data.idi.data.Relation;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.dataconverter.IDISchemaResultOpDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;

/**
 * The score of a schema run through SchemaExecutor: the marks each decision keeps, the deduction
 * items of linked-bill decisions, start conditions, and the schema's grades as the PC and
 * bill-control converters read them.
 */
class ScoringTest {
    private static final String BILL = "idi_t_scorebill";
    private static final String OBJ = BILL + "_billObj";

    @BeforeAll
    static void declareBillType() {
        // "entry.qty" declares an entry collection named entry with a decimal qty on each row.
        TestBills.declare(BILL, "billno:text", "amount:decimal", "entry.qty:decimal");
    }

    /**
     * Each value in qtys adds one entry row, so bill("20", 7, 1, 9) has three rows in that order.
     */
    private static Long bill(String amount, int... qtys) {
        DynamicObject bill = create(BILL);
        bill.set("billno", "SC-" + amount);
        bill.set("amount", new BigDecimal(amount));
        for (int qty : qtys) {
            bill.getDynamicObjectCollection("entry").addNew().set("qty", BigDecimal.valueOf(qty));
        }
        return save(bill);
    }

    /**
     * Replaces the decision's deduction list with a single item; pass decides whether the
     * resulting result is shown.
     */
    private static void deductions(Decision decision, DeductionGradeItem item, int percent, boolean pass) {
        decision.getLinkUpBillConfig()
            .setDeductionGradeConfigList(Collections.singletonList(deduction(item, percent, pass)));
    }

    /**
     * Reads the first header row of the PC converter's map and returns its main description texts;
     * every item there is cast to TextItemModel.
     */
    @SuppressWarnings("unchecked")
    private static List<String> header(Map<String, Object> pc) {
        CardRowModel row = ((List<CardRowModel>) pc.get("headerList")).get(0);
        return row.getMainDesc().stream().map(item -> ((TextItemModel) item).getContent()).collect(Collectors.toList());
    }

    @Test
    void gradesOfTheScoreDriveTheHeaderAndBillControl() {
        // "huge" is tried before "big", so 500 loses 80 marks (20 left), 150 loses 40 (60 left)
        // and 50 loses nothing (100 left).
        Decision amount = linkup("amount", 100, Relation.SELF, rule("huge", OBJ + ".amount > 400", 80, "alarming"),
            rule("big", OBJ + ".amount > 100", 40, "alarming"));
        Schema schema = schema(amount);
        // Bands are tried from the top: above 80 is good with no control, above 50 is fair and
        // asks for confirmation, and anything else is poor and forced.
        schema.setGrade(Arrays.asList(new GradeItem("morethan", 80, "good", "green"),
            new GradeItem("morethan", 50, "fair", "orange", BillControlTypeEnum.CONFIREM),
            new GradeItem("other", 0, "poor", "red", BillControlTypeEnum.FORCE)));

        SchemaResult fine = run(schema, BILL, bill("50"));
        assertEquals(Arrays.asList("100分", "good"), header(new IDISchemaResultPCDataConvert().convertObject(fine, schema)));
        // The good band has no control type, so the bill-control converter reports nocontrol.
        assertEquals("nocontrol", new IDISchemaResultOpDataConvert().convertObject(fine, schema).get("controlStatus"));

        SchemaResult fair = run(schema, BILL, bill("150"));
        assertEquals(Arrays.asList("60分", "fair"), header(new IDISchemaResultPCDataConvert().convertObject(fair, schema)));
        Map<String, Object> confirm = new IDISchemaResultOpDataConvert().convertObject(fair, schema);
        assertEquals("confirm", confirm.get("controlStatus"));
        // In confirm mode the content carries the score prefix and each deducted rule with its
        // marks.
        assertEquals(Collections.singletonList("【智能数据洞察评分60分】big，扣40.0分"), confirm.get("content"));

        SchemaResult poor = run(schema, BILL, bill("500"));
        assertEquals(Arrays.asList("20分", "poor"), header(new IDISchemaResultPCDataConvert().convertObject(poor, schema)));
        Map<String, Object> force = new IDISchemaResultOpDataConvert().convertObject(poor, schema);
        // In force mode the title states score and grade, and each content line names the
        // decision, the rule and the marks taken.
        assertEquals("force", force.get("controlStatus"));
        assertEquals("单据检查评分：20分，poor，存在以下扣分项", force.get("title"));
        assertEquals(Collections.singletonList("amount：huge，扣分：80.0"), force.get("content"));
    }

    @Test
    void deductionItemsScoreWhatCouldNotBeChecked() {
        // The start condition needs amount above 1000 and the bill has 20, so the rule is never
        // checked and the start-condition item deducts 30 percent.
        Decision noStart = linkup("no start", 40, Relation.SELF, rule("big", OBJ + ".amount > 5", 50, "alarming"));
        noStart.setStartCondition(condition(OBJ + ".amount > 1000"));
        deductions(noStart, DeductionGradeItem.STARTCONDITION_NOTMATCH, 30, true);
        // BOTP looks for an upstream bill of idi_t_scoreup; none is saved, so NO_BILL applies, and
        // pass false keeps this result visible as alarming.
        Decision noBill = linkup("no bill", 40, Relation.BOTP, rule("any", null, 50, "alarming"));
        BillInfo upstream = new BillInfo();
        upstream.setEntityNumber("idi_t_scoreup");
        upstream.setBillDisplayName("upstream");
        noBill.setMatchBill(upstream);
        deductions(noBill, DeductionGradeItem.NO_BILL, 60, false);
        // The single entry row has qty 1, so "huge row" never matches and NO_MATCH_RULE takes 10
        // percent.
        Decision noMatch = linkup("no match", 45, Relation.SELF, rule("huge row", OBJ + ".entry.qty > 500", 50, "alarming"));
        deductions(noMatch, DeductionGradeItem.NO_MATCH_RULE, 10, true);

        SchemaResult result = run(schema(noStart, noBill, noMatch), BILL, bill("20", 1));
        // passed items leave "empty" results, which are not shown but still deduct
        List<DecisionResult> shown = result.getAreaResults().get(0).getDecisionResults();
        assertEquals(1, shown.size());
        assertEquals("alarming", shown.get(0).getStatus());
        assertEquals("no bill：目标单upstream不存在", shown.get(0).getShowText());
        // 40 - 30% = 28, 40 - 60% = 16, 45 - 10% = 40.5: 84.5 rounds half up
        assertEquals(85, result.getScore());
    }

    @Test
    void startConditionsPickSchemasAndEntryRows() {
        // Rows 7, 1 and 9 let the first row differ from the others in each condition below.
        Long billId = bill("20", 7, 1, 9);
        Schema always = schema();
        Schema firstRowBig = schema();
        firstRowBig.setStartCondition(condition(OBJ + ".entry.qty > 5"));
        Schema secondRowBig = schema();
        secondRowBig.setStartCondition(condition(OBJ + ".entry.qty < 5"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, BILL);
        // entry fields of a schema's start condition are read on the first row; unconditioned
        // schemas come after the matched ones
        assertEquals(Arrays.asList(firstRowBig, always), new SchemaSearcher().matchCore(bill,
            Arrays.asList(always, firstRowBig, secondRowBig), new HashSet<>()));

        // a decision's start condition picks the rows its rules check and share the percent over
        Decision rows = linkup("rows", 30, Relation.SELF, rule("big", OBJ + ".entry.qty > 8", 100, "alarming"));
        // The start condition keeps rows 7 and 9, and the rule "> 8" matches only 9, so one of two
        // rows shares the 100 percent: 50 percent, and 30 marks less half is 15.
        rows.setStartCondition(condition(OBJ + ".entry.qty > 5"));
        SchemaResult result = run(schema(rows), BILL, billId);
        assertEquals(0, new BigDecimal(50).compareTo(result.getAreaResults().get(0).getDecisionResults().get(0)
            .getDeductPercent()));
        assertEquals(15, result.getScore());
    }
}
