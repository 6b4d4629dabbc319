/*
 * Tests the logistics decision end to end against the courier API that Kuaidi100Api serves at a
 * URL. A bill's logistics record supplies tracking numbers, a schema holding one logistics
 * decision runs over the bill, and couriers() flattens each courier's route or failure text into
 * one string for comparison. Queried routes are stored in idi_logistics_info and failures in
 * idi_logistics_errorinfo, and a later run of the same bill reads them back. Pushes through
 * CourierManageWebApiPlugin write to the same store. Tests count issued tokens to check whether a
 * cached token was kept or replaced.
 */
package kd.data.idi.engine;

import static kd.data.idi.TestBills.create;
import static kd.data.idi.TestBills.decision;
import static kd.data.idi.TestBills.run;
import static kd.data.idi.TestBills.save;
import static kd.data.idi.TestBills.schema;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.TestBills;
import kd.data.idi.data.Courier;
import kd.data.idi.data.Decision;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.engine.courier.service.CourierManageWebApiPlugin;
import kd.data.idi.engine.courier.service.CourierParam;
import stubs.outside.Kuaidi100Api;

/**
 * Logistics of a bill's tracking numbers: queried from the courier API through the integration
 * platform, stored in idi_logistics_info and reused; numbers handed in by the courier service; and
 * the courier's push through the web API.
 */
class CourierExecutorTest {
    /**
     * Holds only a billno; its tracking numbers come from a pm_logisticsinfo record saved under
     * the same billno.
     */
    private static final String BILL = "idi_t_courierbill";

    @BeforeAll
    static void declareBillTypesAndApi() {
        // Runs once before every test, so the bill types, the served API, its client credentials
        // and the integration scripts are shared by all tests.
        TestBills.declare(BILL, "billno:text");
        // Each entry row carries a company reference, a tracking number and a receiver phone, so
        // one record can list several numbers.
        TestBills.declare("pm_logisticsinfo", "billno:text", "entryentity.logisticscomp:basedata=bd_logisticcomp",
            "entryentity.logisticsnum:text", "entryentity.receivephone:text");
        // The API must be served before apiConfig is set, because the config takes the URL it
        // returns; the client id and secret registered here are the ones the config sends.
        String url = Kuaidi100Api.serve();
        Kuaidi100Api.registerClient("idi-client", "s3cret");
        TestBills.apiConfig("KDGJ", url, "idi-client", "s3cret", "mobile", "13900000000");
        TestBills.iscScripts("data-idi-kuaidi100token", "data-idi-kuaidi100");
    }

    /**
     * Saved so that entry rows refer to a stored bd_logisticcomp; its number ("yuantong",
     * "zhongtong") is the company code the routes and pushes use.
     */
    private static DynamicObject company(String number, String name) {
        DynamicObject company = create("bd_logisticcomp");
        company.set("number", number);
        company.set("name", name);
        save(company);
        return company;
    }

    /** A bill and its logistics record with one entry row per tracking number. */
    private static Long bill(String billno, DynamicObject company, String... numbers) {
        DynamicObject logistics = create("pm_logisticsinfo");
        logistics.set("billno", billno);
        for (String number : numbers) {
            DynamicObject row = logistics.getDynamicObjectCollection("entryentity").addNew();
            row.set("logisticscomp", company);
            row.set("logisticsnum", number);
        }
        // The logistics record is saved before the bill, and the id returned is the bill's, which
        // is what run() takes.
        save(logistics);
        DynamicObject bill = create(BILL);
        bill.set("billno", billno);
        return save(bill);
    }

    private static Schema courierSchema() {
        // A mark of 0 keeps scoring out of these tests; only the courier list is checked.
        Decision decision = decision("logistics", MatchType.LOGISTICSINFORMATION.getType(), 0);
        return schema(decision);
    }

    /** Each courier as "order company: status line | ..." (or its failure text), by order. */
    private static String couriers(SchemaResult result) {
        // Reads only the first area's first decision, which holds because courierSchema() has a
        // single decision.
        List<Courier> couriers = result.getAreaResults().get(0).getDecisionResults().get(0)
            .getCourierDataResult().getCourierList();
        // Sorted by order (the tracking number) so the string does not depend on list order; for
        // example YT100 with two route lines gives "YT100 YTO: NOW 2024-05-02 10:00 in transit |
        // PAST 2024-05-01 09:00 picked up", and a failed courier gives its timeDesc instead.
        return couriers.stream().sorted((a, b) -> a.getOrder().compareTo(b.getOrder()))
            .map(c -> c.getOrder() + " " + c.getCompany() + ": " + (!c.isSuccess() ? c.getTimeDesc()
                : c.getTableLine().stream().map(n -> n.getStatus() + " " + n.getTitle() + " "
                    + n.getCardList().get(0).getLeftText().get(0).getContent()).collect(Collectors.joining(" | "))))
            .collect(Collectors.joining("; "));
    }

    @Test
    void routesOfTheBillsTrackingNumbersAreQueriedThenReused() {
        // The two time/text pairs are listed newest first; the newest comes back as NOW and the
        // older as PAST.
        Kuaidi100Api.addRoute("YT100", "yuantong", "0", "0", new String[] {"2024-05-01 09:00", "picked up"},
            new String[] {"2024-05-02 10:00", "in transit"});
        DynamicObject yto = company("yuantong", "YTO");
        // YT404 has no route, so it comes back unsuccessful with the API's no-result text and is
        // recorded as an error.
        Long billId = bill("C-1", yto, "YT100", "YT404");
        String expected = "YT100 YTO: NOW 2024-05-02 10:00 in transit | PAST 2024-05-01 09:00 picked up; "
            + "YT404 YTO: 查询无结果，请检查快递单号是否填写正确";
        assertEquals(expected, couriers(run(courierSchema(), BILL, billId)));
        DynamicObject stored = QueryServiceHelper.queryOne("idi_logistics_info", "sendtime",
            new QFilter[] {new QFilter("kuaidinum", "=", "YT100")});
        // The stored sendtime is the earliest route time, the time of "picked up".
        assertEquals("2024-05-01 09:00", stored.getString("sendtime"));
        assertTrue(QueryServiceHelper.exists("idi_logistics_errorinfo", new QFilter[] {new QFilter("order", "=", "YT404")}));

        // the stored record is shown again rather than the route the courier now has
        Kuaidi100Api.addRoute("YT100", "yuantong", "3", "1", new String[] {"2024-05-03 08:00", "signed"});
        // The expected string is unchanged even though YT100 now has a signed route, so the second
        // run read idi_logistics_info and did not query the API.
        assertEquals(expected, couriers(run(courierSchema(), BILL, billId)));

        // a route that merely holds the expired-token code keeps the cached token
        Kuaidi100Api.addRoute("YT40018", "yuantong", "0", "0", new String[] {"2024-05-04 09:00", "picked up"});
        int tokens = Kuaidi100Api.issued();
        assertEquals("YT40018 YTO: NOW 2024-05-04 09:00 picked up",
            couriers(run(courierSchema(), BILL, bill("C-1b", yto, "YT40018"))));
        // The issued count is unchanged, so no new token was fetched.
        assertEquals(tokens, Kuaidi100Api.issued());
    }

    @Test
    void numbersHandedInByTheCourierServiceAreQueriedInsteadOfTheBills() {
        Kuaidi100Api.addRoute("SF200", "shunfeng", "3", "1", new String[] {"2024-06-01 09:00", "picked up"},
            new String[] {"2024-06-02 18:00", "signed"});
        Long billId = bill("C-2", company("zhongtong", "ZTO"), "ZT300");
        Map<String, CourierParam> numbers = new HashMap<>();
        // Keys are "number_company"; the third argument is the company name shown in the result
        // ("SF Express"), and the fourth is the receiver's mobile.
        numbers.put("SF200_shunfeng", new CourierParam("SF200", "shunfeng", "SF Express", "13800000000"));
        numbers.put("SF201_shunfeng", new CourierParam("SF201", "shunfeng", "SF Express", null));
        // a token cached from earlier that the API no longer takes is replaced, and the query repeated
        CacheManager.put("token", "kuaidi", "expired-token");
        // Counted after the expired token is cached, so exactly one reissue is expected below.
        int tokens = Kuaidi100Api.issued();

        // as IDISchemaService.executeSchemaCourier runs the matched schema behind the licence check
        Schema schema = courierSchema();
        SchemaExecutor executor = new SchemaExecutor();
        // The courier numbers must be set on the context after buildContext and before
        // executeSchema; the bill's own number ZT300 then does not appear in the result.
        SchemaContext context = executor.buildContext(schema, BILL, billId);
        context.setCourierParam(numbers);
        String shown = couriers(executor.executeSchema(schema, context));
        // SF200's two lines both show as PAST, unlike YT100's NOW, and the name comes from the
        // CourierParam, not from the bill's company.
        assertTrue(shown.startsWith("SF200 SF Express: PAST 2024-06-02 18:00 signed | PAST 2024-06-01 09:00 picked up; "
            + "SF201 SF Express: "), shown);
        // shunfeng asks for the receiver's mobile: the number without it fails alone
        assertTrue(shown.endsWith("CourierParam.mobile is null"), shown);
        // One new token: the expired one was rejected, replaced and the query repeated.
        assertEquals(tokens + 1, Kuaidi100Api.issued());
    }

    @Test
    void pushedLogisticsAreStoredAndAppendedToAndShownOnTheBill() {
        company("zhongtong", "ZTO");
        // %s takes the route array; the second push sends both entries, newest first.
        String push = "{\"data\":{\"express_info\":{\"last_result\":{\"kuaidi_num\":\"ZT500\",\"company_code\":\"zhongtong\","
            + "\"state\":\"0\",\"is_check\":\"0\",\"data\":[%s]}}}}";
        String picked = "{\"f_time\":\"2024-07-01 09:00\",\"context\":\"picked up\"}";
        String transit = "{\"f_time\":\"2024-07-02 11:00\",\"context\":\"in transit\"}";
        CourierManageWebApiPlugin webApi = new CourierManageWebApiPlugin();
        ApiResult first = webApi.doCustomService(JSON.parseObject(String.format(push, picked)));
        assertTrue(first.isSuccess());
        // A push that is accepted reports status "200" in the data map.
        assertEquals("200", ((Map<?, ?>) first.getData()).get("status"));
        assertTrue(webApi.doCustomService(JSON.parseObject(String.format(push, transit + "," + picked))).isSuccess());
        // After two pushes of ZT500 there is still one stored record, so the second push appended
        // to the first.
        assertEquals(1, QueryServiceHelper.query("idi_logistics_info", "id",
            new QFilter[] {new QFilter("kuaidinum", "=", "ZT500")}).size());

        // The bill's row refers to a second company saved with the same number; the pushed record
        // is still found by the tracking number and shows the latest route as NOW.
        Long billId = bill("C-3", company("zhongtong", "ZTO"), "ZT500");
        assertEquals("ZT500 ZTO: NOW 2024-07-02 11:00 in transit | PAST 2024-07-01 09:00 picked up",
            couriers(run(courierSchema(), BILL, billId)));

        // An empty body is answered with status "400".
        ApiResult empty = webApi.doCustomService(new HashMap<>());
        assertEquals("400", ((Map<?, ?>) empty.getData()).get("status"));
    }
}
