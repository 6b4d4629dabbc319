/*
 * Seeds an index, two organisations, an organisation dimension and a period dimension, three
 * monthly periods and index data, then saves one bill of org A dated 2024-03-15. The test runs a
 * financial index decision on that bill and checks each card's value type, value and shown
 * dimension values. It then runs a disabled index and a config without a period dimension together
 * and checks their refusal messages. The index helper reads the dimension ids that indexData
 * stores, so indexData must run first.
 */
package kd.data.idi.engine;

import static kd.data.idi.TestBills.create;
import static kd.data.idi.TestBills.decision;
import static kd.data.idi.TestBills.run;
import static kd.data.idi.TestBills.runOne;
import static kd.data.idi.TestBills.save;
import static kd.data.idi.TestBills.schema;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.data.idi.TestBills;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.FasindexConfig;
import kd.data.idi.data.FasindexConfig.ValueTypeEnum;
import kd.data.idi.data.FasindexResult.FasindexCardDataResult;
import kd.data.idi.data.MatchType;

/**
 * Financial index decisions run through SchemaExecutor: the index of the bill's organisation in the
 * period of the bill's date, with year-on-year comparisons, from financial analysis's services.
 */
class FasindexExecutorTest {
    private static final String BILL = "idi_t_fasbill";

    private static long revenue;
    private static long orgDimension;
    private static long periodDimension;
    private static Long billId;

    @BeforeAll
    static void indexData() {
        TestBills.declare(BILL, "billno:text", "org:basedata=bos_org", "bizdate:date");
        revenue = row("pa_fasindex", "revenue", "revenue index").getLong("id");
        DynamicObject orgA = row("bos_org", "A", "org A");
        DynamicObject orgB = row("bos_org", "B", "org B");
        DynamicObject org = row("pa_dimension", "org", "organisation");
        org.set("dimensiontype", "1");
        org.set("dimensionsource", source("bos_org"));
        // A fresh period type id, shared by the period dimension and every period row created
        // below.
        long periodType = DB.genGlobalLongId();
        DynamicObject period = row("pa_dimension", "period", "period");
        period.set("dimensiontype", "4");
        period.set("dimensionsource", source("bd_period"));
        period.set("periodtype", periodType);
        save(org, period);
        orgDimension = org.getLong("id");
        periodDimension = period.getLong("id");
        Long march23 = period(periodType, 2023, 3);
        Long february24 = period(periodType, 2024, 2);
        Long march24 = period(periodType, 2024, 3);
        // Org A in March 2024 has two rows, 300 and 200, which the first card asserts as 500; the
        // 999 belongs to org B. The March 2023 row, 400, is the prior-year value, and the February
        // 2024 row appears in no asserted card.
        save(data(orgA, march24, "300"), data(orgA, march24, "200"), data(orgB, march24, "999"),
            data(orgA, march23, "400"), data(orgA, february24, "450"));

        DynamicObject bill = create(BILL);
        bill.set("billno", "FAS-1");
        bill.set("org", orgA);
        // 2024-03-15 lies within the 2024-3 period, which is the period shown on the current-value
        // cards.
        bill.set("bizdate", date(2024, 3, 15));
        billId = save(bill);
    }

    private static DynamicObject row(String entity, String number, String name) {
        DynamicObject row = create(entity);
        row.set("number", number);
        row.set("name", name);
        save(row);
        return row;
    }

    /**
     * Not saved on its own. It is set on a dimension and saved with it, with its id and number
     * both equal to the entity name.
     */
    private static DynamicObject source(String entity) {
        DynamicObject source = create("bos_entityobject");
        source.set("id", entity);
        source.set("number", entity);
        return source;
    }

    private static Long period(long periodType, int year, int month) {
        DynamicObject period = create("bd_period");
        // The name is year-month without zero padding, which is why the cards show 2023-3 and
        // 2024-3.
        period.set("name", year + "-" + month);
        period.set("periodtype", periodType);
        period.set("periodyear", year);
        period.set("periodnumber", month);
        period.set("beginDate", date(year, month, 1));
        // The end date is one second before the first day of the next month. For month 12, date()
        // receives month 13, and the deprecated Date constructor rolls that into January of the
        // next year.
        period.set("enddate", new Date(date(year, month + 1, 1).getTime() - 1000));
        return save(period);
    }

    @SuppressWarnings("deprecation")
    private static Date date(int year, int month, int day) {
        // The deprecated constructor counts years from 1900 and months from zero.
        return new Date(year - 1900, month - 1, day);
    }

    private static DynamicObject data(DynamicObject org, Long period, String value) {
        DynamicObject row = create("faf_indexdata");
        row.set("fasindex", revenue);
        row.set("org", org.getPkValue());
        row.set("period", period);
        row.set("value", new BigDecimal(value));
        return row;
    }

    private static Decision index(String name, long indexId, ValueTypeEnum... valueTypes) {
        FasindexConfig.DimensionValue org = new FasindexConfig.DimensionValue();
        org.setDimensionId(orgDimension);
        // Both dimensions take their value from the bill: the organisation from org, and the
        // period from the date in bizdate, which is flagged as the period dimension.
        org.setProperty("org");
        org.setBasedata(true);
        FasindexConfig.DimensionValue period = new FasindexConfig.DimensionValue();
        period.setDimensionId(periodDimension);
        period.setProperty("bizdate");
        period.setBasedata(true);
        period.setPeriodDimension(true);
        FasindexConfig config = new FasindexConfig();
        config.setFasindexId(indexId);
        config.setDimensionValueList(Arrays.asList(org, period));
        config.setValueTypeList(Arrays.asList(valueTypes));
        Decision decision = decision(name, MatchType.FASINDEX.getType(), 10);
        decision.setFasindexConfig(config);
        return decision;
    }

    /** Per card: value type, value, and the shown dimension values. */
    private static List<List<Object>> cards(DecisionResult result) {
        List<List<Object>> cards = new ArrayList<>();
        for (FasindexCardDataResult card : result.getFasindexResult().getCardData()) {
            List<Object> shown = new ArrayList<>(Arrays.asList(card.getValueType(), card.getValue()));
            card.getDimension().forEach(row -> shown.add(row.value));
            cards.add(shown);
        }
        return cards;
    }

    @Test
    void showsTheIndexOfTheBillsOrgAndPeriodWithTheYearBeforeAndReportsRefusals() {
        // The value types are requested as C_01, C_05, C_00, but the cards come back as C_00,
        // C_05, C_01.
        DecisionResult result = runOne(index("fas", revenue, ValueTypeEnum.C_01, ValueTypeEnum.C_05,
            ValueTypeEnum.C_00), BILL, billId);
        assertEquals("revenue index", result.getFasindexResult().getTitle());
        List<List<Object>> cards = cards(result);
        assertEquals(3, cards.size());
        assertEquals(Arrays.asList(ValueTypeEnum.C_00, new BigDecimal("500"), "org A", "2024-3"), cards.get(0));
        // the prior-year value is shown with its own period
        assertEquals(Arrays.asList(ValueTypeEnum.C_05, new BigDecimal("400"), "org A", "2023-3"), cards.get(1));
        // 0.2500 equals (500 - 400) / 400, shown to four decimal places.
        assertEquals(Arrays.asList(ValueTypeEnum.C_01, new BigDecimal("0.2500"), "org A", "2024-3"), cards.get(2));

        DynamicObject disabled = row("pa_fasindex", "off", "disabled index");
        // Disabled through enable = 0. The decision still returns a result, and its show text
        // reports the refusal.
        disabled.set("enable", "0");
        save(disabled);
        Decision noPeriod = index("noperiod", revenue, ValueTypeEnum.C_01);
        // Keeping only the first dimension drops the period dimension, which the C_01 comparison
        // needs.
        noPeriod.getFasindexConfig().setDimensionValueList(
            noPeriod.getFasindexConfig().getDimensionValueList().subList(0, 1));
        // Both refused decisions go into one schema, and their results come back in the schema's
        // order.
        List<DecisionResult> refused = run(schema(index("off", disabled.getLong("id"), ValueTypeEnum.C_00), noPeriod),
            BILL, billId).getAreaResults().get(0).getDecisionResults();
        assertEquals("off:指标已被禁用，请联系管理员启用或重新选择", refused.get(0).getShowText());
        assertEquals("noperiod:同比、环比计算需要期间维度", refused.get(1).getShowText());
    }
}
