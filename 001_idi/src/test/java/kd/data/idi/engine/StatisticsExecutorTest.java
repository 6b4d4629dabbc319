/*
 * Runs statistics decisions against claims saved in a second bill type. The filter rows compare
 * claim fields with the current bill's values or restrict bizdate to a window. Helpers build
 * filter rows and process configs, which a STATISTICS decision over the claim type combines into
 * one decision. runOne returns its result, and the tests read the title list and data table or the
 * failure text. The claims of each test use their own applier, so the data of one test does not
 * reach the others.
 */
package kd.data.idi.engine;

import static kd.data.idi.TestBills.condition;
import static kd.data.idi.TestBills.create;
import static kd.data.idi.TestBills.decision;
import static kd.data.idi.TestBills.runOne;
import static kd.data.idi.TestBills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.data.idi.TestBills;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.StatisticsConfig;
import kd.data.idi.data.StatisticsConfig.DataProcessConfig;
import kd.data.idi.data.StatisticsConfig.DimFieldType;
import kd.data.idi.data.StatisticsConfig.MethodType;
import kd.data.idi.data.StatisticsResult;

/**
 * The statistics decision aggregates the target bills that meet its condition (values of the
 * current bill, date windows): over all of them, per entry value, or as a list of the latest ones.
 */
class StatisticsExecutorTest {
    private static final String CLAIM = "idi_t_statclaim";
    private static final String BILL = "idi_t_statbill";
    /**
     * One day in milliseconds, used to set bizdate relative to now.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * The saved currency is set on every claim, so its sign and precision format the claim
     * amounts.
     */
    private static DynamicObject yuan;

    @BeforeAll
    static void declareBillTypes() {
        // Claim amounts are controlled by the currency field, and entry rows carry a category and
        // a cost.
        TestBills.declareBill(CLAIM, "billno", "billno:text", "applier:text", "amount:amount=currency",
            "currency:basedata=bd_currency", "bizdate:date", "entry.category:text", "entry.cost:decimal");
        yuan = create("bd_currency");
        yuan.set("sign", "¥");
        yuan.set("amtprecision", 2);
        save(yuan);
        TestBills.declare(BILL, "billno:text", "applier:text", "amount:decimal");
    }

    /** A claim with its lines given as "category:cost". */
    private static Long claim(String billNo, String applier, String amount, int daysAgo, String... lines) {
        DynamicObject claim = create(CLAIM);
        claim.set("billno", billNo);
        claim.set("applier", applier);
        claim.set("amount", new BigDecimal(amount));
        claim.set("currency", yuan);
        claim.set("bizdate", new Date(System.currentTimeMillis() - daysAgo * DAY));
        for (String line : lines) {
            DynamicObject row = claim.getDynamicObjectCollection("entry").addNew();
            row.set("category", line.split(":")[0]);
            row.set("cost", new BigDecimal(line.split(":")[1]));
        }
        return save(claim);
    }

    /**
     * With a null value no value list is set, as for the date-window and last-times compare types.
     */
    private static SimpleFilterRow row(String field, String compareType, String value) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType(compareType);
        if (value != null) {
            row.setValue(new ArrayList<>(Collections.singletonList(new FilterValue(value))));
        }
        return row;
    }

    /**
     * Every process uses bizdate as its last-time field.
     */
    private static DataProcessConfig process(MethodType method, String prop, String displayName) {
        DataProcessConfig process = new DataProcessConfig();
        process.setMethod(method);
        process.setPropName(prop);
        process.setDisplayName(displayName);
        process.setLastTimePropName("bizdate");
        return process;
    }

    /**
     * Builds a decision of type STATISTICS worth 10 over the claim type, whose condition is only
     * the filter rows given.
     */
    private static Decision statistics(DimFieldType dims, List<DataProcessConfig> processes, SimpleFilterRow... rows) {
        FilterCondition filter = new FilterCondition();
        filter.setFilterRow(new ArrayList<>(Arrays.asList(rows)));
        IDICondition condition = condition(null);
        condition.setFilterCondition(filter);
        StatisticsConfig config = new StatisticsConfig();
        config.setTargetBillType(CLAIM);
        config.setCondition(condition);
        config.setDimFieldType(dims);
        config.setProcessConfigList(processes);
        Decision decision = decision("claims", MatchType.STATISTICS.getType(), 10);
        decision.setStatisticsConfig(config);
        return decision;
    }

    @Test
    void aggregatesTheApplicantsClaimsOfTheLastMonth() {
        // C-4 falls outside the one-month window and C-5 is bob's, so ann's 100, 300 and 200
        // remain: sum 600, average 200, minimum 100, maximum 300, count 3.
        claim("C-1", "ann", "100", 3);
        claim("C-2", "ann", "300", 1);
        claim("C-3", "ann", "200", 2);
        claim("C-4", "ann", "800", 60);
        claim("C-5", "bob", "900", 1);
        DynamicObject bill = create(BILL);
        bill.set("applier", "ann");
        bill.set("amount", new BigDecimal("150"));
        Decision decision = statistics(DimFieldType.HEADER, Arrays.asList(process(MethodType.SUM, "amount", "total"),
            process(MethodType.AVG, "amount", null), process(MethodType.MIN, "amount", null),
            process(MethodType.MAX, "amount", null), process(MethodType.COUNT, "amount", "claims"),
            process(MethodType.RANK, "amount", "rank"), process(MethodType.LAST, "amount", "latest")),
            row("applier", "FIELDEQUAL", "applier"), row("bizdate", "IDI_BETWEEN_1M", null));

        DecisionResult result = runOne(decision, BILL, save(bill));
        assertEquals("green", result.getStatus());
        StatisticsResult statistics = result.getStatisticsResult();
        // The first column has no title, and processes without a display name take the property
        // name, hence "amount" three times.
        assertEquals(Arrays.asList(null, "total", "amount", "amount", "amount", "claims", "rank", "latest"),
            statistics.getTitleList());
        // shown with the sign and precision of the currency controlling the amount; 150 ranks below
        // 300 and 200; the latest claim is C-2
        assertEquals(Collections.singletonList(Arrays.asList(null, "¥600.00", "¥200.00", "¥100.00", "¥300.00", 3,
            "3rd", "¥300.00")), statistics.getDataTable());
    }

    @Test
    void entryDimensionsGroupTheLinesOfTheCategoriesOnThisBill() {
        // The four claims of cy give hotel 100 + 250 + 80 = 430 and taxi 20 + 15 + 30 = 65, each
        // category on three claims.
        claim("E-1", "cy", "0", 1, "hotel:100", "taxi:20");
        claim("E-2", "cy", "0", 2, "hotel:250", "meals:40");
        claim("E-3", "cy", "0", 3, "taxi:15");
        Long self = claim("E-4", "cy", "0", 0, "hotel:80", "taxi:30");
        Decision decision = statistics(DimFieldType.ENTRY, Arrays.asList(process(MethodType.SUM, "entry.cost", null),
            process(MethodType.COUNT, "id", null)), row("applier", "FIELDEQUAL", "applier"));
        // Rows are grouped by the category of the entry lines, and only categories on the current
        // bill are kept.
        decision.getStatisticsConfig().setDimPropName("entry.category");

        StatisticsResult statistics = runOne(decision, CLAIM, self).getStatisticsResult();
        // the bill itself counts too; meals is not on this bill
        assertEquals(Arrays.asList(Arrays.asList("hotel", new BigDecimal("430.00"), 3),
            Arrays.asList("taxi", new BigDecimal("65.00"), 3)), statistics.getDataTable());
    }

    @Test
    void lastTimesListTheNewestOtherBillsAndNeedAValueCondition() {
        // L-5 is the current bill; the others are one to four days old, so the three newest others
        // are L-4, L-3 and L-2.
        claim("L-1", "dee", "10", 4);
        claim("L-2", "dee", "20", 3);
        claim("L-3", "dee", "30", 2);
        claim("L-4", "dee", "40", 1);
        Long self = claim("L-5", "dee", "50", 0);
        List<DataProcessConfig> display = Arrays.asList(process(MethodType.DISPLAY, "billno", null),
            process(MethodType.DISPLAY, "amount", null));
        Decision decision = statistics(null, display, row("applier", "FIELDEQUAL", "applier"),
            row("bizdate", StatisticsConfig.LASTTHREETIMES, null));

        List<List<Object>> table = runOne(decision, CLAIM, self).getStatisticsResult().getDataTable();
        assertEquals(3, table.size());
        // The billno column holds HoverContent, and the amount column holds plain text without the
        // currency sign.
        HoverContent newest = (HoverContent) table.get(0).get(1);
        assertEquals("L-4", newest.getContent());
        assertEquals("40", table.get(0).get(2));
        assertEquals(Arrays.asList("30", "20"), Arrays.asList(table.get(1).get(2), table.get(2).get(2)));

        // Switching to LASTCUSTOMTIMES gives no count to use, so the run fails with the
        // configuration message.
        decision.getStatisticsConfig().getCondition().getFilterCondition().getFilterRow().get(1)
            .setCompareType(StatisticsConfig.LASTCUSTOMTIMES);
        assertEquals("claims:自定义最近次数配置异常,请联系管理员", runOne(decision, CLAIM, self).getShowText());
        // With only a last-time row and no value condition, the run fails with the empty-filter
        // message.
        Decision onlyLast = statistics(null, display, row("bizdate", StatisticsConfig.LASTTIME, null));
        assertEquals("claims:过滤条件为空", runOne(onlyLast, CLAIM, self).getShowText());
    }
}
