/*
 * Saves bills of a declared test type under an app of a business cloud, then runs schemas whose
 * decisions point at extension records and checks what SchemaExecutor returns. Each extension
 * record names a micro-service and method, or a plug-in class, with a JSON list of parameters, and
 * its saved id becomes the decision's match type. The nested plug-in calls the same amount service
 * as the micro-service route, so the two kinds give items of the same shape. The tests check item
 * status and text, the schema score, and the exception for a match type with no record.
 */
package kd.data.idi.decision.executor;

import static kd.data.idi.TestBills.create;
import static kd.data.idi.TestBills.decision;
import static kd.data.idi.TestBills.run;
import static kd.data.idi.TestBills.save;
import static kd.data.idi.TestBills.schema;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.data.idi.sdk.IExtDecisionPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.TestBills;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.util.IDIJSONUtils;
import kd.idit.ext.servicehelper.AmountLimitServiceImpl;

/**
 * Extension decisions from idi_decision_extinfo run through SchemaExecutor: a micro-service of the
 * bill's app and a plug-in class, each given the bill and the configured parameters.
 */
class ExtDecisionExecutorTest {
    /**
     * Declared once for all tests here, with a text number and a decimal amount.
     */
    private static final String BILL = "idi_t_extbill";

    /** A third-party check plug-in: the same amount check, answered as JSON. */
    public static class AmountLimitPlugin implements IExtDecisionPlugin {
        /**
         * Only the data part of the service answer is turned into JSON, so the plug-in route
         * yields the same items as the micro-service route.
         */
        @Override
        public String execute(String entity, Object pk, String decisionName, Map<String, String> params) {
            return IDIJSONUtils.toJsonString(
                new AmountLimitServiceImpl().checkAmount(entity, pk, decisionName, params).getData());
        }
    }

    /**
     * Registers the bill type as an entity of app EXT under cloud IDIT, so a micro-service
     * decision can find the app that owns the bill. Cloud, app and entity are saved in that order
     * because each record refers to the one before it.
     */
    @BeforeAll
    static void extensions() {
        TestBills.declare(BILL, "billno:text", "amount:decimal");
        DynamicObject cloud = create("bos_devportal_bizcloud");
        cloud.set("number", "IDIT");
        save(cloud);
        DynamicObject app = create("bos_devportal_bizapp");
        app.set("number", "EXT");
        app.set("bizcloud", cloud);
        save(app);
        DynamicObject entity = create("bos_entityobject");
        // The entity record takes the bill type name as its id as well as its number, instead of a
        // generated id.
        entity.set("id", BILL);
        entity.set("number", BILL);
        entity.set("bizappid", app);
        SaveServiceHelper.save(new DynamicObject[] {entity});
    }

    /** An extension record; its id is the match type of the decisions that use it. */
    private static String extension(String extType, String pluginClass, String enable, String limit) {
        // The enable flag is text, "1" or "0". The limit is put into the number, so each record
        // differs, and into methodparams_tag as the single parameter named limit.
        DynamicObject ext = create("idi_decision_extinfo");
        ext.set("number", "EXT-" + limit);
        ext.set("name", "amount limit");
        ext.set("ext_type", extType);
        ext.set("service_name", "AmountLimitService");
        ext.set("method_name", "checkAmount");
        ext.set("pluginclass", pluginClass);
        ext.set("enable", enable);
        ext.set("methodparams_tag", "[{\"param_name\":\"limit\",\"param_value\":\"" + limit + "\"}]");
        // The saved id is made into text because decisions take their match type as a string.
        return String.valueOf(save(ext));
    }

    private static Long saveBill(String amount) {
        DynamicObject bill = create(BILL);
        bill.set("billno", "EXT-" + amount);
        bill.set("amount", new BigDecimal(amount));
        return save(bill);
    }

    @Test
    void serviceAndPluginCheckTheBillWithTheirParameters() {
        String plugin = AmountLimitPlugin.class.getName();
        // Service limit 1000 with weight 60 and plug-in limit 2000 with weight 40, on a bill of
        // 1500: the service item is over its limit and the plug-in item is within.
        SchemaResult result = run(schema(decision("service", extension("MSERVICE", null, "1", "1000"), 60),
            decision("plugin", extension("PLUGIN", plugin, "1", "2000"), 40)), BILL, saveBill("1500"));
        // Results keep the order of the decisions in the schema's single area.
        List<DecisionResult> results = result.getAreaResults().get(0).getDecisionResults();
        assertEquals("alarming", results.get(0).getApiDecisionResultItems().get(0).getStatus());
        assertEquals("service: over 1000", results.get(0).getApiDecisionResultItems().get(0).getShowText());
        assertEquals("plugin: within 2000", results.get(1).getApiDecisionResultItems().get(0).getShowText());
        // a failed item deducts the whole mark: only the plug-in's 40 remain
        assertEquals(40, result.getScore());
    }

    @Test
    void disabledOrBrokenExtensionsFailAndAnUnknownTypeStopsTheRun() {
        Long bill = saveBill("100");
        List<DecisionResult> results = run(schema(decision("off", extension("MSERVICE", null, "0", "1"), 10),
            decision("broken", extension("PLUGIN", "kd.idit.NoSuchPlugin", "1", "1"), 10)), BILL, bill)
            .getAreaResults().get(0).getDecisionResults();
        // A disabled record and a plug-in class that cannot be loaded each still give a result,
        // whose text is the decision name followed by a fixed message.
        assertEquals("off:自定义检查项已禁用", results.get(0).getShowText());
        assertEquals("broken:自定义插件检查项调用异常", results.get(1).getShowText());
        // A match type with no extension record, here 42, makes the whole run throw instead of
        // giving a failed result.
        assertEquals("not support rule 42",
            assertThrows(KDBizException.class, () -> run(schema(decision("x", "42", 10)), BILL, bill)).getMessage());
    }
}
