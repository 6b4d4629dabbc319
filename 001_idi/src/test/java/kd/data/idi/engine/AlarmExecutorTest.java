/*
 * Declares a bill type with head fields and an entry collection, saves earlier bills with chosen
 * creation or business dates, and runs one alarm decision on a new bill to see which earlier ids
 * it reports. The alarm helper builds an AlarmConfig from filter rows, fixed success and fail
 * texts, a one-vote veto and hover columns. sameBillIds reads the reported ids as a set because
 * their order is not asserted, while hover rows are compared in order. Each test uses its own
 * applier, so bills saved by other tests on the same type never match.
 */
package kd.data.idi.engine;

import static kd.data.idi.TestBills.create;
import static kd.data.idi.TestBills.decision;
import static kd.data.idi.TestBills.runOne;
import static kd.data.idi.TestBills.save;
import static kd.data.idi.TestBills.textRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.data.idi.TestBills;
import kd.data.idi.data.AlarmConfig;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.statistics.AlarmHoverSettingRow;
import stubs.outside.SimilarTextService;

/**
 * The alarm decision finds earlier bills of the same type that repeat this one: by equal head
 * fields, by entry lines, by date windows and bracketed and/or rows, and by similar texts that the
 * similar-bill service judges.
 */
class AlarmExecutorTest {
    private static final String BILL = "idi_t_alarmbill";
    /**
     * Kept as a long so day offsets stay in long arithmetic: 300 * DAY is 25,920,000,000 ms, which
     * is more than an int can hold.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @BeforeAll
    static void declareBillType() {
        // billno is given as the bill-number field and billstatus is set as the status field,
        // which the status test relies on.
        TestBills.declareBill(BILL, "billno", "billno:text", "billstatus:text", "applier:text", "remark:text",
            "amount:decimal", "bizdate:date", "createtime:date", "entry.item:text", "entry.qty:decimal")
            .setBillStatus("billstatus");
    }

    /**
     * createdDaysAgo moves createtime back by whole days from now, and that decides the hover
     * order. Each line is "item:qty" split on the colon into one entry row, so "pen:2" gives item
     * pen and qty 2.
     */
    private static Long bill(String billNo, String applier, String amount, long createdDaysAgo, String... lines) {
        DynamicObject bill = create(BILL);
        bill.set("billno", billNo);
        bill.set("applier", applier);
        bill.set("amount", new BigDecimal(amount));
        bill.set("createtime", new Date(System.currentTimeMillis() - createdDaysAgo * DAY));
        for (String line : lines) {
            String[] itemAndQty = line.split(":");
            DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            row.set("item", itemAndQty[0]);
            row.set("qty", new BigDecimal(itemAndQty[1]));
        }
        return save(bill);
    }

    /**
     * A row's logic joins it to the row after it, "0" for and and "1" for or, as the date test's
     * comments read them. Brackets are given as "(" and ")" or as empty text.
     */
    private static SimpleFilterRow row(String left, String field, String compareType, String right, String logic) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setLeftBracket(left);
        row.setFieldName(field);
        row.setCompareType(compareType);
        row.setRightBracket(right);
        row.setLogic(logic);
        return row;
    }

    private static SimpleFilterRow row(String field, String compareType) {
        // An unbracketed row joined by and to whatever follows.
        return row("", field, compareType, "", "0");
    }

    private static Decision alarm(List<AlarmHoverSettingRow> hover, SimpleFilterRow... rows) {
        AlarmConfig config = new AlarmConfig();
        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(new ArrayList<>(Arrays.asList(rows)));
        config.setFilterCondition(condition);
        config.setSuccessText("no repeat");
        config.setFailText("repeated");
        // With the check vote on, a repeat vetoes the whole mark, so a hit deducts 100 percent.
        config.setCheckVote(true);
        config.setHoverSetting(hover);
        Decision decision = decision("alarm", MatchType.ALARM.getType(), 20);
        decision.setAlarm(config);
        return decision;
    }

    @SuppressWarnings("unchecked")
    private static Set<Object> sameBillIds(DecisionResult result) {
        // The custom parameter map holds plain Objects, hence the unchecked cast. The ids go into
        // a set so that their order does not matter.
        return new HashSet<>((List<Object>) result.getFrontEndResult().getCustomParamMap().get("sameBillIds"));
    }

    @Test
    void findsEarlierBillsWithTheSameHeadValues() {
        Long older = bill("A-1", "ann", "100", 3);
        Long newer = bill("A-2", "ann", "100", 1);
        bill("A-3", "ann", "120", 2);
        bill("A-4", "bob", "100", 2);
        Decision decision = alarm(Arrays.asList(new AlarmHoverSettingRow("amount", "amount", "Amount")),
            row("applier", "EQUAL"), row("amount", "EQUAL"));

        // The checked bill A-5 is saved before the run, yet only A-1 and A-2 come back: A-3
        // differs in amount, A-4 in applier, and the bill is not its own repeat.
        DecisionResult result = runOne(decision, BILL, bill("A-5", "ann", "100", 0));
        assertEquals("alarming", result.getStatus());
        assertEquals("repeated", result.getShowText());
        assertTrue(result.isOneVoteVeto());
        assertEquals(0, new BigDecimal(100).compareTo(result.getDeductPercent()));
        assertEquals(new HashSet<>(Arrays.asList(older, newer)), sameBillIds(result));
        // The first heading is a fixed bill-number column, and the display names of the hover rows
        // follow it.
        assertEquals(Arrays.asList("疑似重复单据编号", "Amount"), result.getFrontEndResult().getHeadTitleList());
        // the newest first
        assertEquals(Arrays.asList(Arrays.asList("A-2", "100"), Arrays.asList("A-1", "100")),
            textRows(result.getFrontEndResult().getHoverContent()));

        // An amount of 130 matches no earlier bill of ann, including A-5 with 100, so the result
        // is green with nothing deducted.
        DecisionResult alone = runOne(decision, BILL, bill("A-6", "ann", "130", 0));
        assertEquals("green", alone.getStatus());
        assertEquals("no repeat", alone.getShowText());
        assertEquals(0, BigDecimal.ZERO.compareTo(alone.getDeductPercent()));
    }

    @Test
    void aStatusRowKeepsItsOwnValueWhateverTheBillsStatus() {
        // B-2 has the same status A as the checked bill B-3, but only B-1 is found, so the status
        // row compares against its own value C.
        Long audited = statusBill("B-1", "C");
        statusBill("B-2", "A");
        SimpleFilterRow audit = row("billstatus", "EQUAL");
        audit.setValue(new ArrayList<>(Arrays.asList(new FilterValue("C"))));
        Decision decision = alarm(new ArrayList<>(), row("applier", "EQUAL"), row("amount", "EQUAL"), audit);

        assertEquals(new HashSet<>(Arrays.asList(audited)),
            sameBillIds(runOne(decision, BILL, statusBill("B-3", "A"))));
    }

    private static Long statusBill(String billNo, String status) {
        DynamicObject bill = create(BILL);
        bill.set("billno", billNo);
        bill.set("billstatus", status);
        bill.set("applier", "zoe");
        bill.set("amount", BigDecimal.TEN);
        return save(bill);
    }

    @Test
    void similarTextsAreJudgedByTheSimilarBillService() {
        // The stub's address is set before the decision runs so that the similar-text row reaches
        // it.
        System.setProperty("ai.repeated_expense_service.url", SimilarTextService.serve());
        Long close = remarkBill("S-1", "Taxi from the airport to the hotel");
        Long closer = remarkBill("S-2", "taxi: airport to hotel");
        remarkBill("S-3", "Printer paper for the office");
        // The SIMILAR row sends the remarks to the service. S-3's remark is on another subject and
        // is not reported, and S-5's remark is like none of them, so that run is green.
        Decision decision = alarm(new ArrayList<>(), row("applier", "EQUAL"), row("remark", "SIMILAR"));

        DecisionResult result = runOne(decision, BILL, remarkBill("S-4", "Taxi from airport to the hotel"));
        assertEquals("alarming", result.getStatus());
        assertEquals(new HashSet<>(Arrays.asList(close, closer)), sameBillIds(result));
        assertEquals("green", runOne(decision, BILL, remarkBill("S-5", "Team dinner with customers")).getStatus());
    }

    private static Long remarkBill(String billNo, String remark) {
        DynamicObject bill = create(BILL);
        bill.set("billno", billNo);
        bill.set("applier", "sue");
        bill.set("remark", remark);
        return save(bill);
    }

    @Test
    void entryLinesRepeatOnlyWithTheirOwnValuesAndAreShownLineByLine() {
        Long samePen = bill("E-1", "eve", "1", 2, "pen:2", "paper:5");
        bill("E-2", "eve", "1", 2, "pen:1", "ink:2");
        Long sameInk = bill("E-3", "eve", "1", 1, "ink:1");
        bill("E-4", "max", "1", 1, "pen:2");
        // With no display name given, the headings come out as item and qty.
        Decision decision = alarm(Arrays.asList(new AlarmHoverSettingRow("entry.item", "item", null),
            new AlarmHoverSettingRow("entry.qty", "qty", null)),
            row("applier", "EQUAL"), row("item", "EQUAL"), row("qty", "EQUAL"));

        // E-1 repeats the line pen:2 and E-3 repeats ink:1. E-2 has pen and ink, but each with
        // another qty, so it is left out, and E-4 belongs to another applier. Each hover row shows
        // the line that matched, and E-3, 1 day old, comes before E-1, 2 days old.
        DecisionResult result = runOne(decision, BILL, bill("E-5", "eve", "1", 0, "pen:2", "ink:1"));
        assertEquals(new HashSet<>(Arrays.asList(samePen, sameInk)), sameBillIds(result));
        assertEquals(Arrays.asList("疑似重复单据编号", "item", "qty"), result.getFrontEndResult().getHeadTitleList());
        assertEquals(Arrays.asList(Arrays.asList("E-3", "ink", "1"), Arrays.asList("E-1", "pen", "2")),
            textRows(result.getFrontEndResult().getHoverContent()));

        // a bill without lines cannot be compared line by line
        DecisionResult noLines = runOne(decision, BILL, bill("E-6", "eve", "1", 0));
        // Without entry lines the status is none rather than green, and the text carries the fixed
        // no-entry-line message.
        assertEquals("none", noLines.getStatus());
        assertTrue(noLines.getShowText().contains("不存在分录行"), noLines.getShowText());
    }

    @Test
    void dateWindowsAndBracketedRowsCombineTheChecks() {
        // now is read once so the checked bill and the offsets share one base: D-1 is 7 days back,
        // D-2 300 days and D-3 2 days, so only D-1 and D-3 fall inside the one-month window.
        long now = System.currentTimeMillis();
        Long lastWeek = dated("D-1", "kim", "10", now - 7 * DAY);
        Long lastYear = dated("D-2", "kim", "10", now - 300 * DAY);
        Long otherAmount = dated("D-3", "kim", "99", now - 2 * DAY);
        dated("D-4", "lee", "10", now - 2 * DAY);
        Long self = dated("D-5", "kim", "10", now);

        // applier and (amount or a bill date within a month before this one)
        Decision andOr = alarm(new ArrayList<>(), row("applier", "EQUAL"),
            row("(", "amount", "EQUAL", "", "1"), row("", "bizdate", "IDI_BETWEEN_1M", ")", "0"));
        // kim and (10 or within a month): D-1 and D-2 match on amount, and D-3 matches on its date
        // despite amount 99. D-4 fails on applier.
        assertEquals(new HashSet<>(Arrays.asList(lastWeek, lastYear, otherAmount)),
            sameBillIds(runOne(andOr, BILL, self)));
        // (applier and amount) and a bill date within a month before this one
        Decision windowed = alarm(new ArrayList<>(), row("(", "applier", "EQUAL", "", "0"),
            row("", "amount", "EQUAL", ")", "0"), row("bizdate", "IDI_BETWEEN_1M"));
        // (kim and 10) and within a month: D-2 has the amount but is 300 days old, so only D-1
        // remains.
        assertEquals(new HashSet<>(Arrays.asList(lastWeek)), sameBillIds(runOne(windowed, BILL, self)));
        // and binds before or: (applier and amount) and a date within a month, or else the applier
        Decision andThenOr = alarm(new ArrayList<>(), row("(", "applier", "EQUAL", "", "0"),
            row("", "amount", "EQUAL", ")", "0"), row("", "bizdate", "IDI_BETWEEN_1M", "", "1"), row("applier", "EQUAL"));
        // Read as ((kim and 10) and within a month) or kim, every earlier kim bill matches through
        // the last row.
        assertEquals(new HashSet<>(Arrays.asList(lastWeek, lastYear, otherAmount)),
            sameBillIds(runOne(andThenOr, BILL, self)));

        // The left bracket on the first row is never closed.
        Decision unbalanced = alarm(new ArrayList<>(), row("(", "applier", "EQUAL", "", "0"),
            row("amount", "EQUAL"));
        // Instead of ids, the result text carries the bracket-mismatch message.
        assertTrue(runOne(unbalanced, BILL, self).getShowText().contains("括号不对称"));
    }

    private static Long dated(String billNo, String applier, String amount, long time) {
        DynamicObject bill = create(BILL);
        bill.set("billno", billNo);
        bill.set("applier", applier);
        bill.set("amount", new BigDecimal(amount));
        bill.set("bizdate", new Date(time));
        return save(bill);
    }
}
