/*
 * Calls the idi schema services through DispatchServiceHelper as a host would, against a bill
 * entity and three schema rows saved once before all tests. Calls guarded by the licence check are
 * asserted to answer "nolicense". The steps behind that check are then run directly:
 * SchemaSearcher's private matchCore is invoked by reflection to pick a schema, SchemaExecutor or
 * SchemaParallelExecutor runs it, and the PC, SSC, Op and mobile converters shape the result.
 * Further tests cover the mobile result cache, basic schema info by id, and polling a parallel run
 * until it ends before reading its stored results. The schema rows are shared by every test; each
 * test saves its own bills.
 */
package kd.data.idi.mservice;

import static kd.data.idi.TestBills.condition;
import static kd.data.idi.TestBills.create;
import static kd.data.idi.TestBills.linkup;
import static kd.data.idi.TestBills.rule;
import static kd.data.idi.TestBills.save;
import static kd.data.idi.TestBills.schema;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.Relation;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.TestBills;
import kd.data.idi.dataconverter.IDISchemaResultOpDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;
import kd.data.idi.dataconverter.IDISchemaResultSSCDataConverter;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.SchemaExecutor;
import kd.data.idi.engine.SchemaParallelExecutor;
import kd.data.idi.engine.SchemaSearcher;
import kd.data.idi.util.IDIJSONUtils;

/**
 * The schema services as the host calls them, through service dispatch. The licence check refuses
 * on the stand-in, so each checked call answers "nolicense", and what lies behind the check is run
 * from just behind it with the classes the service joins.
 */
class IDISchemaServiceTest {
    private static final String BILL = "idi_t_svcbill";
    /**
     * The name rule scripts use for the bill object.
     */
    private static final String OBJ = BILL + "_billObj";

    /**
     * Runs once before any test. It declares the bill, registers it as a bos_entityobject row the
     * schemas can point at, and saves three schemas. S-BIG starts above 100 and forces control,
     * S-HUGE starts above 100000, and S-OFF is disabled with no start condition.
     */
    @BeforeAll
    static void declareBillAndSchemas() {
        TestBills.declare(BILL, "billno:text", "amount:decimal");

        DynamicObject entity = create("bos_entityobject");
        entity.set("id", BILL);
        entity.set("number", BILL);
        entity.set("name", "service bill");
        SaveServiceHelper.save(new DynamicObject[] {entity});

        saveSchema("S-BIG", "big amounts", "1", OBJ + ".amount > 100", BillControlTypeEnum.FORCE);
        saveSchema("S-HUGE", "huge amounts", "1", OBJ + ".amount > 100000", null);
        saveSchema("S-OFF", "switched off", "0", null, null);
    }

    /**
     * Saves an idi_schema row whose rule_tag holds, as JSON, one decision made of the "amount over
     * 500" rule and a passing fallback rule, and returns the new id. A null start leaves no start
     * condition, and a null control leaves the decision without bill control.
     */
    private static long saveSchema(String number, String name, String enable, String start, BillControlTypeEnum control) {
        DecisionRule other = rule("amount fine", null, 0, "green");
        other.setPass(true);
        Decision decision = linkup("amount check", 100, Relation.SELF,
            rule("amount over 500", OBJ + ".amount > 500", 50, "alarming"), other);
        decision.setBillControl(control);
        Schema schema = schema(decision);
        if (start != null) {
            schema.setStartCondition(condition(start));
        }

        DynamicObject row = create("idi_schema");
        row.set("number", number);
        row.set("name", name);
        row.set("enable", enable);
        row.set("rule_tag", IDIJSONUtils.toJsonString(schema));
        row.set("sourceentitynumber", BusinessDataServiceHelper.loadSingle(BILL, "bos_entityobject"));
        row.set("order", 1);
        row.set("ispreset", false);
        row.set("createtime", new Date());
        // A fixed modify time, so the basic-info test can assert the exact millisecond value it
        // gets back.
        row.set("modifytime", new Date(1700000000000L));
        return save(row);
    }

    /**
     * Saves a bill numbered "SVC-" plus the amount and reloads it by id, so the services receive a
     * stored object carrying its primary key.
     */
    private static DynamicObject bill(String amount) {
        DynamicObject bill = create(BILL);
        bill.set("billno", "SVC-" + amount);
        bill.set("amount", new BigDecimal(amount));
        return BusinessDataServiceHelper.loadSingle(save(bill), BILL);
    }

    private static Object call(String service, String method, Object... args) {
        // Every service here lives in cloud "data", app "idi"; the remaining arguments go to the
        // service method as given.
        return DispatchServiceHelper.invokeBizService("data", "idi", service, method, args);
    }

    private static JSONObject callJson(String service, String method, Object... args) {
        return JSON.parseObject((String) call(service, method, args));
    }

    /**
     * SchemaSearcher.match just behind its licence check: the schema rows of the given numbers (or
     * of the bill's type) go through its private matchCore, which sets the result's status.
     */
    private static Schema matchBehindLicence(DynamicObject bill, SchemaResult result, boolean loadBill, String... numbers) throws Exception {
        // Looked up by its exact parameter types, so any change to matchCore's signature makes
        // this throw NoSuchMethodException.
        Method matchCore = SchemaSearcher.class.getDeclaredMethod("matchCore", DynamicObject.class,
            DynamicObjectCollection.class, SchemaResult.class, boolean.class);
        matchCore.setAccessible(true);
        // With no numbers, every schema whose source entity is the bill is queried; otherwise only
        // the numbered ones are.
        QFilter filter = numbers.length == 0 ? new QFilter("sourceentitynumber", "=", BILL)
            : new QFilter("number", "in", Arrays.asList(numbers));
        // Sorted by order, ispreset and createtime. With equal order and ispreset, S-BIG comes
        // first, having been saved first.
        DynamicObjectCollection rows = QueryServiceHelper.query("idi_schema", "id,number,name,rule_tag,enable",
            new QFilter[] {filter}, "order,ispreset,createtime");
        // Returns the matched schema, or null with the result's status telling why none matched.
        return (Schema) matchCore.invoke(new SchemaSearcher(), bill, rows, result, loadBill);
    }

    @Test
    void findMatchSchemaListsTheEnabledSchemasWhoseStartConditionHolds() {
        // Amount 600 passes S-BIG's start (> 100) but not S-HUGE's (> 100000), and S-OFF is
        // disabled, so only S-BIG is listed; amount 50 passes none.
        JSONArray matched = JSON.parseArray((String) call("IDISchemaService", "findMatchSchema", bill("600")));
        assertEquals(1, matched.size());
        assertEquals("S-BIG", matched.getJSONObject(0).getString("number"));
        assertEquals("big amounts", matched.getJSONObject(0).getString("name"));
        assertTrue(JSON.parseArray((String) call("IDISchemaService", "findMatchSchema", bill("50"))).isEmpty());
    }

    @Test
    void checkedServicesAnswerNoLicence() {
        DynamicObject bill = bill("600");
        List<String> numbers = Collections.singletonList("S-BIG");
        // Each of these answers in the PC shape, with the licence text in headerList.
        for (JSONObject pc : Arrays.asList(callJson("IDISchemaService", "executeSchema", bill),
            callJson("IDISchemaService", "executeSchema", bill, "S-BIG"),
            callJson("IDISchemaService", "executeSchemaByList", bill, numbers),
            callJson("IDISchemaService", "executeSchemaCourier", bill, "S-BIG", new HashMap<>()),
            callJson("IDISchemaParallelService", "executeSchema", bill, "page-1"))) {
            assertEquals("nolicense", pc.getString("status"));
            assertTrue(pc.getJSONArray("headerList").toString().contains("许可"), pc.toString());
        }
        // These three answer with a status only.
        assertEquals("nolicense", callJson("IDISchemaService", "originalExecuteSchema", bill).getString("status"));
        assertEquals("nolicense", callJson("IDISchemaService", "executeSchemaNativeByList", bill, numbers).getString("status"));
        assertEquals("nolicense", callJson("IDISchemaService", "billControl", bill).getString("status"));
        // executeSchemaByListExt answers with an array, one entry per schema.
        assertEquals("nolicense", JSON.parseArray((String) call("IDISchemaService", "executeSchemaByListExt", bill, numbers))
            .getJSONObject(0).getString("status"));
    }

    @Test
    void unmatchedBillsTellWhy() throws Exception {
        // An unknown number gives "empty", a disabled schema "disable", and a start condition the
        // bill fails (600 > 100000) "nostart"; each returns null.
        String[][] cases = {{"S-NONE", "empty"}, {"S-OFF", "disable"}, {"S-HUGE", "nostart"}};
        for (String[] c : cases) {
            SchemaResult result = new SchemaResult();
            assertEquals(null, matchBehindLicence(bill("600"), result, true, c[0]));
            assertEquals(c[1], result.getStatus());
        }
    }

    @Test
    void executedSchemaConvertsForPcSscAndRawCallers() throws Exception {
        // what the services run once the licence check has passed: the first schema matched, executed
        DynamicObject bill = bill("600");
        // No numbers are given, so all of the bill's schemas are searched, and S-BIG is the first
        // to match.
        Schema schema = matchBehindLicence(bill, new SchemaResult(), true);
        SchemaResult result = new SchemaExecutor().execute(schema, BILL, (Long) bill.getPkValue(), bill);
        assertEquals("S-BIG", schema.getNumber());
        // 600 exceeds 500, so "amount over 500" fires and the score is that rule's 50.
        assertEquals(50, result.getScore());

        Map<String, Object> pc = new IDISchemaResultPCDataConvert().convertObject(result, schema);
        assertEquals("success", pc.get("status"));
        assertNotNull(pc.get("cardModelList"));
        assertTrue(IDIJSONUtils.toJsonString(pc).contains("amount over 500"));

        Map<String, Object> ssc = new IDISchemaResultSSCDataConverter().convertObject(result, schema);
        assertEquals(50, ssc.get("score"));
        // A score of 50 is reported as not passing.
        assertEquals(Boolean.FALSE, ssc.get("isPass"));

        // The raw JSON carries its schema, so pcDataConvert can rebuild both from the string
        // alone; its answer is asserted equal to the direct PC conversion.
        result.setSchema(schema);
        String raw = IDIJSONUtils.toJsonString(result);
        JSONObject fromRaw = JSON.parseObject((String) call("IDISchemaResultConvertService", "pcDataConvert", raw));
        assertEquals(JSON.parseObject(IDIJSONUtils.toJsonString(pc)), fromRaw);
        // jfhtDataConvert answers with a map rather than a string, and the fired rule is first
        // among its items.
        Map<?, ?> jf = (Map<?, ?>) call("IDISchemaResultConvertService", "jfhtDataConvert", raw);
        assertEquals(50, jf.get("score"));
        assertEquals("amount over 500", ((Map<?, ?>) ((List<?>) jf.get("items")).get(0)).get("showText"));
    }

    @Test
    void billControlForcesOnAFailedControlledDecision() throws Exception {
        DynamicObject bill = bill("60");
        // Changed in memory to 700 without saving; the stored bill keeps 60.
        bill.set("amount", new BigDecimal("700"));
        // behind the licence the in-memory bill, not the stored one, is matched and checked
        Schema schema = matchBehindLicence(bill, new SchemaResult(), false);
        assertTrue(schema.hasControl());
        SchemaExecutor executor = new SchemaExecutor();
        // The context is built from the in-memory bill too. The fired rule in the FORCE-controlled
        // decision makes controlStatus the FORCE type.
        SchemaContext context = executor.buildContext(schema, BILL, bill);
        Map<String, Object> op = new IDISchemaResultOpDataConvert().convertObject(executor.executeSchema(schema, context), schema);
        assertEquals("success", op.get("status"));
        assertEquals(BillControlTypeEnum.FORCE.getType(), String.valueOf(op.get("controlStatus")), op.toString());
    }

    @Test
    void mobileResultIsCachedUntilRefreshed() {
        DynamicObject bill = bill("600");
        List<String> numbers = Collections.singletonList("S-BIG");
        // The last argument false means no refresh: the first call runs the schema and caches its
        // JSON under bill type and id.
        String first = (String) call("IDISchemaService", "executeSchemaMobile", bill, numbers, false);
        assertEquals(Boolean.FALSE, JSON.parseObject(first).get("isPC"));
        String key = String.valueOf(bill.getPkValue());
        assertEquals(first, CacheManager.get(BILL, key));
        // Overwriting the cache shows that a later non-refresh call returns the cached text
        // unchanged, while refresh true recomputes and gives the first answer again.
        CacheManager.put(BILL, key, "{\"cached\":true}");
        assertEquals("{\"cached\":true}", call("IDISchemaService", "executeSchemaMobile", bill, numbers, false));
        assertEquals(first, call("IDISchemaService", "executeSchemaMobile", bill, numbers, true));

        // The summary is licence-checked and answers with the licence text in its content.
        JSONObject summary = callJson("IDISchemaService", "getSchemaSummary", bill, numbers);
        assertEquals("nolicense", summary.getString("status"));
        assertTrue(summary.getString("content").contains("许可"), summary.toString());
    }

    @Test
    void basicInfoOfASchemaById() {
        // Saved disabled; the basic info is still returned, with sourceentitynumber as the entity
        // number and modifytime as epoch milliseconds.
        long id = saveSchema("S-INFO", "info", "0", null, null);
        ServiceResult<?> info = (ServiceResult<?>) call("IDISchemaService", "querySchemaBasicInfo", id);
        Map<?, ?> data = (Map<?, ?>) info.getData();
        assertEquals("S-INFO", data.get("number"));
        assertEquals(BILL, data.get("sourceentitynumber"));
        assertEquals(1700000000000L, data.get("modifytime"));
        // An id that no row has gives null data and a fixed message.
        ServiceResult<?> missing = (ServiceResult<?>) call("IDISchemaService", "querySchemaBasicInfo", id + 1000);
        assertEquals(null, missing.getData());
        assertEquals("单据id不存在。", missing.getMessage());
    }

    @Test
    void parallelRunIsPolledUntilItEndsAndItsStoredResultsAreQueried() throws Exception {
        DynamicObject bill = bill("600");
        Schema schema = matchBehindLicence(bill, new SchemaResult(), true);
        // Starts the run under page id "page-9", the key the polls use, and returns at once with a
        // score of -2 rather than a final score.
        SchemaResult started = new SchemaParallelExecutor().execute(schema, BILL, (Long) bill.getPkValue(), "page-9");
        assertEquals(-2, started.getScore());

        JSONObject polled = callJson("IDISchemaParallelService", "querySchemaResult", bill, "page-9");
        // Polls up to 100 times, 50 ms apart (about 5 seconds), until "end" is true. If the run
        // never ends, the assertion below prints the last answer.
        for (int i = 0; i < 100 && !polled.getBooleanValue("end"); i++) {
            Thread.sleep(50);
            polled = callJson("IDISchemaParallelService", "querySchemaResult", bill, "page-9");
        }
        assertTrue(polled.getBooleanValue("parallel"));
        assertTrue(polled.getBooleanValue("end"), polled.toString());
        assertEquals("success", polled.getString("status"));
        assertTrue(polled.toString().contains("amount over 500"), polled.toString());

        // The finished run is stored: querying by bill id and type gives one record whose status
        // is "succeed", not "success".
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> stored = (List<Map<String, Object>>) call("IDISchemaResultQueryService",
            "querySchemaResultByBill", String.valueOf(bill.getPkValue()), BILL);
        assertEquals(1, stored.size());
        assertEquals("succeed", stored.get(0).get("status"));
        assertEquals("amount over 500", ((Map<?, ?>) ((List<?>) stored.get(0).get("items")).get(0)).get("showText"));
        // An empty bill id is refused with KDBizException.
        assertThrows(KDBizException.class, () -> call("IDISchemaResultQueryService", "querySchemaResultByBill", "", BILL));
    }
}
