/*
 * Tests linked-bill decisions by running schemas through TestBills.run on bills and link records
 * saved in the store. SRC bills carry an entry with sub-entries sub and sub2 and a pay entry; UP
 * bills carry items and serve as the upstream, downstream or custom target. Rules name fields
 * through the S and U prefixes. A rule's deduct percent is spread over the entry rows or row pairs
 * it checks, and the decision's mark is reduced by it. hover() sets which fields the hover table
 * of a failed rule shows, and textRows turns that table into (prop, value) lists for comparison.
 */
package kd.data.idi.engine;

import static kd.data.idi.TestBills.create;
import static kd.data.idi.TestBills.filter;
import static kd.data.idi.TestBills.link;
import static kd.data.idi.TestBills.rule;
import static kd.data.idi.TestBills.run;
import static kd.data.idi.TestBills.save;
import static kd.data.idi.TestBills.schema;
import static kd.data.idi.TestBills.textRows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.TestBills;
import kd.data.idi.data.BillInfo;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.LinkUpBillConfig.CheckType;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.Relation;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;

/**
 * Linked-bill decisions run through SchemaExecutor on bills and BOTP link records in the store:
 * the bill itself, its upstream, downstream and custom-related bills, entry rows, cross-entry
 * rules and the custom functions, with the hover table of each failed rule.
 */
class LinkUpBillDecisionExecutorTest {
    /**
     * S and U prefix rule fields as "<entity>_billObj.<field>", naming the source bill and the UP
     * bill in expressions.
     */
    private static final String SRC = "idi_t_lubsrc";
    private static final String UP = "idi_t_lubup";
    private static final String S = SRC + "_billObj";
    private static final String U = UP + "_billObj";

    @BeforeAll
    static void declareBillTypes() {
        // Must run before any bill is created: the entry, sub-entry and pay fields used by rules
        // exist only through these declarations.
        TestBills.declare(SRC, "billno:text", "amount:decimal", "upno:text", "entry.code:text", "entry.qty:decimal",
            "entry.sub.code:text", "entry.sub.qty:decimal", "entry.sub2.qty:decimal", "pay.code:text", "pay.amt:decimal");
        TestBills.declare(UP, "billno:text", "amount:decimal", "items.code:text", "items.qty:decimal");
    }

    /** A bill with rows of (code, qty) in its entry ("entry" or "items"), saved. */
    private static Long bill(String entity, String billNo, String amount, Object... rows) {
        // Every bill gets a billno and an amount; rows go into "entry" for SRC and "items" for any
        // other entity.
        DynamicObject bill = create(entity);
        bill.set("billno", billNo);
        bill.set("amount", new BigDecimal(amount));
        rows(bill, SRC.equals(entity) ? "entry" : "items", "qty", rows);
        return save(bill);
    }

    /** Rows of (code, value) added to the entry, the value in the given field. */
    private static void rows(DynamicObject bill, String entry, String valueField, Object... rows) {
        // Rows come in (code, value) pairs; an odd count ends in ArrayIndexOutOfBoundsException on
        // rows[i + 1]. The value passes through toString, so ints and strings both become
        // BigDecimal.
        for (int i = 0; i < rows.length; i += 2) {
            DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
            row.set("code", rows[i]);
            row.set(valueField, new BigDecimal(rows[i + 1].toString()));
        }
    }

    /** A source bill with entry rows A:3 B:7 C:9 D:1, payments A:3 B:5, and upstream number upNo. */
    private static Long sourceWithPayments(String billNo, String upNo) {
        // Entry quantities sum to 20 and payments to 8, and only codes A and B appear in both
        // entries; several tests rely on these numbers.
        DynamicObject bill = create(SRC);
        bill.set("billno", billNo);
        bill.set("amount", new BigDecimal(100));
        bill.set("upno", upNo);
        rows(bill, "entry", "qty", "A", 3, "B", 7, "C", 9, "D", 1);
        rows(bill, "pay", "amt", "A", 3, "B", 5);
        return save(bill);
    }

    /**
     * For every relation other than SELF the target bill is UP with display name "upstream", which
     * appears in texts such as "目标单upstream存在"; LINKDOWN therefore also looks for UP bills.
     */
    private static Decision linkup(String name, int mark, CheckType check, Relation relation, DecisionRule... rules) {
        Decision decision = TestBills.linkup(name, mark, relation, rules);
        decision.getLinkUpBillConfig().setCheckType(check);
        if (relation != Relation.SELF) {
            BillInfo matchBill = new BillInfo();
            matchBill.setEntityNumber(UP);
            matchBill.setBillDisplayName("upstream");
            decision.setMatchBill(matchBill);
        }
        return decision;
    }

    /** Hover fields as "bill:prop", bill "srcbill" or the target entity. */
    private static void hover(Decision decision, String... fields) {
        // Each field splits at its first ':'; a field with no ':' makes substring throw
        // StringIndexOutOfBoundsException. The bill part "srcbill" names the source bill, any
        // other value an entity number.
        List<DecisionFrontEndConfigField> list = new ArrayList<>();
        for (String field : fields) {
            DecisionFrontEndConfigField hover = new DecisionFrontEndConfigField();
            hover.setBillType(field.substring(0, field.indexOf(':')));
            hover.setPropName(field.substring(field.indexOf(':') + 1));
            list.add(hover);
        }
        DecisionFrontEndConfig config = new DecisionFrontEndConfig();
        config.setHoverFieldContents(list);
        decision.setFrontEndConfig(config);
    }

    private static List<DecisionResult> results(Schema schema, Long billId) {
        // Every schema here has one area, so its decisions come back in the order they were passed
        // to schema().
        return run(schema, SRC, billId).getAreaResults().get(0).getDecisionResults();
    }

    private static LinkUpBillResult onlyRule(DecisionResult result) {
        // Fails the test unless exactly one rule result was produced.
        assertEquals(1, result.getLinkUpBillResults().size());
        return result.getLinkUpBillResults().get(0);
    }

    private static void assertPercent(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "50" equals 50.00.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    /**
     * SRC-1 (100) and SRC-2 (60) both link to UP-1 (80); only SRC-1 breaks the "over" rule.
     */
    @Test
    void upstreamContentRuleDeductsAndShowsTheLinkedBills() {
        Long upId = bill(UP, "UP-1", "80");
        Long over = bill(SRC, "SRC-1", "100");
        Long under = bill(SRC, "SRC-2", "60");
        link(UP, upId, SRC, over);
        link(UP, upId, SRC, under);
        Decision decision = linkup("over upstream", 40, CheckType.CheckBillContent, Relation.BOTP,
            rule("over", S + ".amount > " + U + ".amount", 50, "alarming"), rule("within", null, 0, "green"));
        hover(decision, "srcbill:billno", UP + ":billno", UP + ":amount");

        SchemaResult result = run(schema(decision), SRC, over);
        LinkUpBillResult failed = onlyRule(result.getAreaResults().get(0).getDecisionResults().get(0));
        // 0 is the index of the first rule, "over".
        assertEquals(0, failed.getMatchRule());
        assertEquals("alarming", failed.getStatus());
        // 50% of the mark of 40 is 20, leaving the score of 20 asserted below.
        assertPercent("50", failed.getDeductPercent());
        // Hover rows follow the order of the hover fields: the source's billno, then the
        // upstream's billno and amount.
        assertEquals(Arrays.asList(Arrays.asList("billno", "SRC-1"), Arrays.asList("billno", "UP-1"),
            Arrays.asList("amount", "80")), textRows(failed.getFrontEndResult().getHoverContent()));
        assertEquals(20, result.getScore());

        result = run(schema(decision), SRC, under);
        // The second rule has no condition, so it matches whenever "over" does not, and the full
        // 40 remains.
        assertEquals("green", onlyRule(result.getAreaResults().get(0).getDecisionResults().get(0)).getStatus());
        assertEquals(40, result.getScore());
    }

    @Test
    void existenceChecksFollowTheLinkRecordsBothWays() {
        Long upId = bill(UP, "UP-E", "1");
        Long srcId = bill(SRC, "SRC-E", "1");
        Long downId = bill(UP, "DOWN-E", "1");
        link(UP, upId, SRC, srcId);
        link(SRC, srcId, UP, downId);
        Decision upstream = linkup("upstream", 10, CheckType.CheckBillExists, Relation.BOTP);
        upstream.getLinkUpBillConfig().setTargetNotExistWords("no upstream");
        hover(upstream, "srcbill:billno", UP + ":billno");
        Decision alarmIfThere = linkup("alarm if there", 20, CheckType.CheckBillExists, Relation.BOTP);
        alarmIfThere.getLinkUpBillConfig().setExitAlarm(true);
        Decision downstream = linkup("downstream", 10, CheckType.CheckBillExists, Relation.LINKDOWN);
        Schema schema = schema(upstream, alarmIfThere, downstream);

        SchemaResult linked = run(schema, SRC, srcId);
        List<DecisionResult> results = linked.getAreaResults().get(0).getDecisionResults();
        assertEquals("green", results.get(0).getStatus());
        // With the target present, the show text is the default wording with the display name and
        // no decision-name prefix.
        assertEquals("目标单upstream存在", results.get(0).getShowText());
        assertEquals(Arrays.asList(Arrays.asList("billno", "SRC-E"), Arrays.asList("billno", "UP-E")),
            textRows(results.get(0).getFrontEndResult().getHoverContent()));
        // exitAlarm reverses the check: an existing target makes this decision alarm.
        assertEquals("alarming", results.get(1).getStatus());
        assertPercent("100", results.get(1).getDeductPercent());
        assertEquals("green", results.get(2).getStatus());
        // the existing target costs the alarming decision its whole mark
        assertEquals(20, linked.getScore());

        SchemaResult alone = run(schema, SRC, bill(SRC, "SRC-E2", "1"));
        results = alone.getAreaResults().get(0).getDecisionResults();
        assertEquals("alarming", results.get(0).getStatus());
        // Missing targets show "name：words"; the configured words replace the default wording, and
        // without them the default "不存在" text is used.
        assertEquals("upstream：no upstream", results.get(0).getShowText());
        assertEquals("green", results.get(1).getStatus());
        assertEquals("downstream：目标单upstream不存在", results.get(2).getShowText());
        // Again 20 of the 40 marks remain, now because the upstream and downstream targets are
        // missing while alarmIfThere turns green.
        assertEquals(20, alone.getScore());
    }

    @Test
    void entryRowsShareTheRulePercent() {
        Long srcId = sourceWithPayments("SRC-R", null);
        Decision rows = linkup("rows", 40, CheckType.CheckBillContent, Relation.SELF,
            rule("big", S + ".entry.qty > 5", 50, "alarming"));
        hover(rows, "srcbill:entry.code", "srcbill:entry.qty");
        // two of four rows fail: 50% of a quarter each
        DecisionResult result = results(schema(rows), srcId).get(0);
        // Each of the four rows carries a quarter of the rule: 50% × 2/4 = 25%.
        assertPercent("25", result.getDeductPercent());
        DecisionFrontEndResult front = onlyRule(result).getFrontEndResult();
        // The hover table starts with a row of property names, then one row per failing entry row.
        assertEquals(Arrays.asList(Arrays.asList("entry.code", "entry.qty"), Arrays.asList("B", "7"),
            Arrays.asList("C", "9")), textRows(front.getHoverContent()));

        // an "all rows pass" rule shows only when no other rule matched
        DecisionRule allSmall = rule("all small", S + ".entry.qty <= 5", 0, "green");
        allSmall.setPass(true);
        allSmall.setShowAllCheckTrue(true);
        Decision mixed = linkup("mixed", 40, CheckType.CheckBillContent, Relation.SELF,
            rule("big", S + ".entry.qty > 5", 50, "alarming"), allSmall);
        assertEquals("big", onlyRule(results(schema(mixed), srcId).get(0)).getShowText());
        // A bill whose only row is A:1 matches no "big" row, so the all-pass rule is the one
        // shown.
        assertEquals("all small", onlyRule(results(schema(mixed), bill(SRC, "SRC-R2", "1", "A", 1))
            .get(0)).getShowText());
    }

    @Test
    void customRelationFindsTargetsByTheMatchCondition() {
        bill(UP, "UP-C", "80", "A", 1, "B", 2);
        Long srcId = sourceWithPayments("SRC-C", "UP-C");
        Decision byHead = linkup("by head", 40, CheckType.CheckBillContent, Relation.CUSTOM,
            rule("cheaper", U + ".amount < " + S + ".amount", 50, "alarming"));
        byHead.getLinkUpBillConfig().setMatchCondition(filter("billno", "FIELDEQUAL", "upno"));
        Decision exists = linkup("exists", 40, CheckType.CheckBillExists, Relation.CUSTOM);
        exists.getLinkUpBillConfig().setMatchCondition(filter("billno", "FIELDEQUAL", "upno"));
        // rows A and B of four find an item row with their code; both have more than it
        Decision byRow = linkup("by row", 40, CheckType.CheckBillContent, Relation.CUSTOM,
            rule("more", U + ".items.qty < " + S + ".entry.qty", 50, "alarming"));
        // Row matching on code: source rows A:3 and B:7 find items A:1 and B:2, while C and D find
        // none.
        byRow.getLinkUpBillConfig().setMatchCondition(filter("items.code", "FIELDEQUAL", "entry.code"));

        List<DecisionResult> results = results(schema(byHead, exists, byRow), srcId);
        // UP-C's 80 is below 100, so the head rule takes its full 50%.
        assertPercent("50", results.get(0).getDeductPercent());
        assertEquals("green", results.get(1).getStatus());
        // Both matched rows fail at 50% each over four rows: 50% × 2/4 = 25%.
        assertPercent("25", results.get(2).getDeductPercent());
    }

    @Test
    void crossEntryRulesCompareRelatedRows() {
        Long srcId = sourceWithPayments("SRC-X", null);
        DecisionRule differ = rule("paid differs", S + ".entry.qty != " + S + ".pay.amt", 100, "alarming");
        Decision related = linkup("related rows", 40, CheckType.CheckBillContent, Relation.SELF, differ);
        // The cross-entry rule pairs entry rows with pay rows of equal code: A with 3 against 3, B
        // with 7 against 5.
        related.getLinkUpBillConfig().setCrossEntryRule(filter("entry.code", "FIELDEQUAL", "pay.code"));
        hover(related, "srcbill:entry.qty", "srcbill:pay.amt");
        // without a row relation every pair of rows is compared: 7 of 8 pairs differ
        Decision allPairs = linkup("all pairs", 40, CheckType.CheckBillContent, Relation.SELF, differ);
        // a sum, scaled or not, is the entry's sum on every pair: 20 > 3 * 3 and 20 > 3 * 5
        Decision sumPairs = linkup("sum on pairs", 40, CheckType.CheckBillContent, Relation.SELF,
            rule("sum above", "sum_entry(" + S + ".entry.qty, 0) > " + S + ".pay.amt * 3 && " + S + ".entry.qty > 0",
                100, "alarming"));

        // Four entry rows by two pay rows make 8 pairs without a relation; only A's 3 meets an
        // equal 3, so 7/8 × 100% = 87.5%.
        List<DecisionResult> results = results(schema(related, allPairs, sumPairs), srcId);
        // only row B (7 against 5) of the two related pairs differs
        assertEquals(Arrays.asList(Arrays.asList("entry.qty", "7"), Arrays.asList("pay.amt", "5")),
            textRows(onlyRule(results.get(0)).getFrontEndResult().getHoverContent()));
        assertPercent("87.5", results.get(1).getDeductPercent());
        assertPercent("100", results.get(2).getDeductPercent());

        // a shown-if-all-pass rule matched by rows A and B gives back both rows' 10 when row C fails
        DynamicObject paid = create(SRC);
        rows(paid, "entry", "qty", "A", 3, "B", 7, "C", 9);
        rows(paid, "pay", "amt", "A", 3, "B", 7, "C", 5);
        DecisionRule same = rule("paid in full", S + ".entry.qty == " + S + ".pay.amt", 30, "green");
        same.setPass(true);
        same.setShowAllCheckTrue(true);
        Decision mixed = linkup("mixed rows", 40, CheckType.CheckBillContent, Relation.SELF, differ, same);
        mixed.getLinkUpBillConfig().setCrossEntryRule(filter("entry.code", "FIELDEQUAL", "pay.code"));
        // The differing pair makes "paid differs" the only rule shown and costs the whole 100%,
        // although A and B meet "paid in full".
        DecisionResult result = results(schema(mixed), save(paid)).get(0);
        assertEquals("paid differs", onlyRule(result).getShowText());
        assertPercent("100", result.getDeductPercent());
    }

    @Test
    void aSubEntryRelatedToAnotherEntryLeavesTheBillsRowsAsTheyAre() {
        DynamicObject bill = create(SRC);
        for (String code : new String[] {"A", "B"}) {
            DynamicObject sub = bill.getDynamicObjectCollection("entry").addNew().getDynamicObjectCollection("sub").addNew();
            sub.set("code", code);
            sub.set("qty", new BigDecimal(5));
            DynamicObject pay = bill.getDynamicObjectCollection("pay").addNew();
            pay.set("code", code);
            pay.set("amt", new BigDecimal("A".equals(code) ? 5 : 6));
        }
        Decision related = linkup("related", 40, CheckType.CheckBillContent, Relation.SELF,
            rule("differ", S + ".entry.sub.qty != " + S + ".pay.amt", 100, "alarming"));
        related.getLinkUpBillConfig().setCrossEntryRule(filter("entry.sub.code", "FIELDEQUAL", "pay.code"));
        Decision rows = linkup("rows", 40, CheckType.CheckBillContent, Relation.SELF,
            rule("five", S + ".entry.sub.qty == 5", 100, "alarming"));
        // only B's related rows differ, and the next decision still sees the bill's two sub-entry rows
        List<DecisionResult> results = results(schema(related, rows), save(bill));
        assertPercent("100", results.get(0).getDeductPercent());
        assertPercent("100", results.get(1).getDeductPercent());

        // two sub-entries of one entry keep each row's own parent: row A's sub rows meet only row A's sub2 row
        DynamicObject twoSubs = create(SRC);
        DynamicObject rowA = twoSubs.getDynamicObjectCollection("entry").addNew();
        rowA.set("code", "A");
        rowA.getDynamicObjectCollection("sub").addNew().set("qty", new BigDecimal(5));
        rowA.getDynamicObjectCollection("sub").addNew().set("qty", new BigDecimal(5));
        rowA.getDynamicObjectCollection("sub2").addNew().set("qty", new BigDecimal(5));
        DynamicObject rowB = twoSubs.getDynamicObjectCollection("entry").addNew();
        rowB.set("code", "B");
        rowB.getDynamicObjectCollection("sub2").addNew().set("qty", new BigDecimal(9));
        Decision ofA = linkup("of row A", 40, CheckType.CheckBillContent, Relation.SELF,
            rule("differ", S + ".entry.sub.qty != " + S + ".entry.sub2.qty", 100, "alarming"));
        // The start condition limits the decision to bills where the entry code "A" holds.
        ofA.setStartCondition(TestBills.condition(S + ".entry.code == \"A\""));
        // Full mark 40: within row A every pair of sub and sub2 is 5 against 5, so nothing
        // differs.
        assertEquals(40, run(schema(ofA), SRC, save(twoSubs)).getScore());
    }

    @Test
    void customFunctionsAreComputedBeforeTheRuleRuns() {
        // Items A:1 and B:2 sum to 3; the linked source has entry A:3, B:7, C:9, D:1 summing to
        // 20, and an amount of 100.
        Long upId = bill(UP, "UP-F", "80", "A", 1, "B", 2);
        Long srcId = sourceWithPayments("SRC-F", null);
        link(UP, upId, SRC, srcId);
        Decision sum = linkup("sum", 10, CheckType.CheckBillContent, Relation.SELF,
            rule("rows differ from amount", "sum_entry(" + S + ".entry.qty) != " + S + ".amount", 50, "alarming"));
        Decision upSum = linkup("upstream sum", 10, CheckType.CheckBillContent, Relation.BOTP,
            rule("upstream rows below", "sum_entry(" + U + ".items.qty, 0) < " + S + ".amount", 50, "alarming"));
        Decision diff = linkup("codes", 10, CheckType.CheckBillContent, Relation.BOTP,
            rule("codes differ", "arrayDiff(" + S + ".entry.code, " + U + ".items.code) == false", 50, "alarming"));
        Decision subset = linkup("subset", 10, CheckType.CheckBillContent, Relation.BOTP,
            rule("codes covered", "subset(" + U + ".items.code, " + S + ".entry.code)", 50, "alarming"));
        Decision related = linkup("related sums", 10, CheckType.CheckBillContent, Relation.SELF,
            rule("more than paid", "sum_entry(" + S + ".entry.qty) > sum_entry(" + S + ".pay.amt)", 50, "alarming"));
        related.getLinkUpBillConfig().setCrossEntryRule(filter("entry.code", "FIELDEQUAL", "pay.code"));

        List<DecisionResult> results = results(schema(sum, upSum, diff, subset, related), srcId);
        // Every decision fires exactly one rule, whose hover shows each function call with its
        // computed value.
        List<List<List<String>>> hovers = results.stream()
            .map(result -> textRows(onlyRule(result).getFrontEndResult().getHoverContent()))
            .collect(Collectors.toList());
        // The hover label drops the bill prefixes and spaces from the call; the entry sum 20 shows
        // with two decimals.
        assertEquals(Arrays.asList(Arrays.asList("sum_entry(entry.qty)", "20.00")), hovers.get(0));
        assertEquals(Arrays.asList(Arrays.asList("sum_entry(items.qty,0)", "3")), hovers.get(1));
        assertEquals(Arrays.asList(Arrays.asList("arrayDiff(entry.code,items.code)", "false")), hovers.get(2));
        // The item codes A and B all occur among the entry codes, so subset gives true.
        assertEquals(Arrays.asList(Arrays.asList("subset(items.code,entry.code)", "true")), hovers.get(3));
        // the cross-entry rule sums only the related rows A and B: 10 against 8
        assertEquals(Arrays.asList(Arrays.asList("sum_entry(entry.qty)", "10.00"),
            Arrays.asList("sum_entry(pay.amt)", "8.00")), hovers.get(4));
    }
}
