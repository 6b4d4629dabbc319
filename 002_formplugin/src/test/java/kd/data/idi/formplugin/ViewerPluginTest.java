/*
 * Drives form plugins through a FormView test harness. Each test declares the entity fields a form
 * needs, opens a view with its plugin and custom parameters, then clicks buttons or fires custom
 * events. It then asserts on the data model, the recorded client calls and the forms shown. The
 * risk-check and reconciliation tests feed JSON in through a parameter or a model field and read
 * the resulting entry rows back. The mobile test saves a schema and a bill, opens the sample page,
 * then follows each shown-form parameter from the sample page to the insight page and on to its
 * detail page. The result travels between them through CacheManager, keyed by bill type and bill
 * id.
 */
package kd.data.idi.formplugin;

import static kd.data.idi.formplugin.FormTestData.bill;
import static kd.data.idi.formplugin.FormTestData.declare;
import static kd.data.idi.formplugin.FormTestData.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.TestBills;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.Relation;
import kd.data.idi.data.Schema;
import kd.data.idi.data.show.DimensionModel;
import kd.data.idi.data.show.FasindexModel;
import kd.data.idi.data.show.FasindexTableDataModel;
import kd.data.idi.dataconverter.IDISchemaResultMobileDataConvert;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.formplugin.mobile.IDIDataInsightMobileFormPlugin;
import kd.data.idi.formplugin.mobile.IDIDetailMobileFormPlugin;
import kd.data.idi.formplugin.mobile.IDISampleMobileFormPlugin;
import kd.data.idi.util.IDIJSONUtils;

/**
 * The viewers and small dialogs (risk data table, confirm dialog, reconciliation result) and the
 * mobile pages from the sample form through the insight page to its detail list.
 */
class ViewerPluginTest {
    /**
     * Entity number of the bill the mobile test declares and saves; it is also the type key under
     * which the mobile result is cached.
     */
    private static final String BILL = "idi_t_mobbill";

    /**
     * Builds one risk-table row from its value text and flat key/value pairs, so
     * ("customer","C1","channel",null) gives two DimensionModel entries. The pairs array must have
     * an even length, since index i + 1 is read for every key.
     */
    private static FasindexTableDataModel tableRow(String valueType, String value, String... dimensions) {
        List<DimensionModel> models = new ArrayList<>();
        for (int i = 0; i < dimensions.length; i += 2) {
            DimensionModel dimension = new DimensionModel();
            dimension.setKey(dimensions[i]);
            dimension.setValue(dimensions[i + 1]);
            models.add(dimension);
        }
        FasindexTableDataModel row = new FasindexTableDataModel(value, models);
        row.setValueType(valueType);
        return row;
    }

    @Test
    void riskCheckBuildsAColumnPerDimensionAndARowPerValue() {
        declare(new MainEntityType("idi_datariskcheck"), "title:text", "entryentity.seq:text");
        FasindexModel risk = new FasindexModel();
        risk.setTitle("sales by customer");
        // Both rows share the same dimension keys. The first has an empty value type and a null
        // channel, the second a value of the text "null", so every blank-looking case is covered.
        risk.setTableData(Arrays.asList(tableRow("", "120.5", "customer", "C1", "channel", null),
            tableRow("year before", "null", "customer", "C2", "channel", "online")));
        FormView view = view("idi_datariskcheck", new IDIDataRiskCheckPlugin(), "riskData", JSON.toJSONString(risk));
        view.open();
        IDataModel model = view.getModel();
        // The first recorded client call is the grid column creation: index 1 holds the method
        // name and index 2 its argument array, whose first element is a map carrying the column
        // list.
        Object[] call = view.getClientCalls().get(0);
        assertEquals("createGridColumns", call[1]);
        List<?> columns = (List<?>) ((Map<?, ?>) ((Object[]) call[2])[0]).get("columns");
        // Four columns for two dimensions: value type and value first, then one per dimension key
        // in order, which puts "customer" at index 2.
        assertEquals(4, columns.size());
        assertEquals("customer", ((Map<?, ?>) columns.get(2)).get("header").toString());
        assertEquals("sales by customer", model.getValue("title"));
        assertEquals(2, model.getEntryRowCount("entryentity"));
        // An empty value type is shown as the fixed label 本期值, and a null dimension value as "-".
        assertEquals(Arrays.asList("本期值", "120.5", "C1", "-"), rowValues(model, 0));
        // The value text "null" is also shown as "-", while a non-empty value type is kept as
        // given.
        assertEquals(Arrays.asList("year before", "-", "C2", "online"), rowValues(model, 1));
    }

    /**
     * Reads the cells key_autotext0 to key_autotext3 of one entry row, in grid column order: value
     * type, value, then each dimension.
     */
    private static List<Object> rowValues(IDataModel model, int row) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            values.add(model.getValue("key_autotext" + i, row));
        }
        return values;
    }

    @Test
    void confirmDialogAndReconciliationShowWhatTheyAreGiven() {
        declare(new MainEntityType("idi_controller_service"), "textareafield:large");
        // Title and content arrive as custom parameters; the label shows the title followed by a
        // fixed question suffix, and the content goes to the large text field.
        FormView confirm = view("idi_controller_service", new IDIControllerServicePlugin(), "title", "Stop the bill",
            "content", "3 rules failed");
        // Declared before open so that the text the plugin sets while opening has a control to
        // land on.
        Label label = confirm.declareControl("labelap", Label.class);
        confirm.open();
        assertEquals("Stop the bill，确认继续？", label.getText());
        assertEquals("3 rules failed", confirm.getModel().getValue("textareafield"));
        // OK hands the string "ok" back to the caller and closes the dialog.
        confirm.click("btnok");
        assertEquals("ok", confirm.getReturnData());
        assertTrue(confirm.isClosed());

        // Entry columns in the order each row list below fills them: index 1 is record, 7
        // voucherno and 13 debit.
        String[] columns = {"isnot", "record", "intdata", "company", "date", "bizdate", "vouchertype", "voucherno",
            "settlementtype", "settlementno", "billtype", "billno", "desc", "debit", "credit"};
        List<String> fields = new ArrayList<>(Collections.singletonList("result_tag:large"));
        Arrays.stream(columns).forEach(c -> fields.add("entryentity." + c + ":text"));
        declare(new MainEntityType("idi_reconciliation"), fields.toArray(new String[0]));
        FormView view = view("idi_reconciliation", new IDIReconciliationFormPlugin());
        view.open();
        IDataModel model = view.getModel();
        List<String> account = Arrays.asList("0", "R1", "", "C1", "2024-01-02", "", "记", "V-7", "", "", "", "B-1",
            "fee", "100", "0");
        // Copies the account row and changes only record, so the journal row can be told apart by
        // position.
        List<String> journal = new ArrayList<>(account);
        journal.set(1, "J1");
        // A description other than "success", with no data, leaves the entry empty after the
        // check.
        model.setValue("result_tag", JSON.toJSONString(Map.of("description", "failure")));
        view.click("btn_check");
        assertEquals(0, model.getEntryRowCount("entryentity"));
        // The first pair has both an account and a journal row, the second only an account row, so
        // three entry rows come out: account, journal, account. That is why record at row 1 is
        // "J1", voucherno at row 2 is "V-7" and debit at row 0 is "100".
        List<Map<String, Object>> pairs = Arrays.asList(Map.of("account", account, "journal", journal),
            Map.of("account", account));
        Map<String, Object> result = Map.of("description", "success", "data", Map.of("results", pairs));
        model.setValue("result_tag", JSON.toJSONString(result));
        view.click("btn_check");
        assertEquals(3, model.getEntryRowCount("entryentity"));
        assertEquals("J1", model.getValue("record", 1));
        assertEquals("V-7", model.getValue("voucherno", 2));
        assertEquals("100", model.getValue("debit", 0));
    }

    /**
     * Wraps one rule built from the script, set to pass, in a Relation.SELF decision named by pk.
     */
    private static Decision selfCheck(String pk, String script) {
        DecisionRule rule = TestBills.rule(pk + " rule", script, 0, "green");
        rule.setPass(true);
        return TestBills.linkup(pk, 50, Relation.SELF, rule);
    }

    @Test
    void mobileSampleRunsTheSummaryAndOpensTheInsightAndItsDetail() {
        bill(BILL, "billno:text", "amount:decimal");
        FormTestData.declareSchema();
        declare(new MainEntityType("idi_sample_mobile"), "objecttype:text", "objectnumber:text", "objectid:text",
            "schemanumber:basedata=idi_schema");
        declare(new MainEntityType("idi_datainsight_mobile"), "title:text");
        declare(new MainEntityType("idi_detail_mobile"), "entryentity.status:text", "entryentity.showtext:text");
        // Rule scripts refer to the bill under its entity number plus "_billObj".
        String obj = BILL + "_billObj";
        // Two self-checks, amount > 0 and billno != null, both met by bill MOB-1 with amount 80;
        // each gives one detail row later.
        Schema schema = TestBills.schema(selfCheck("positive", obj + ".amount > 0"),
            selfCheck("numbered", obj + ".billno != null"));
        schema.setNumber("S-MOB");
        schema.setName("mobile check");
        DynamicObject schemaRow = FormTestData.saveSchema("S-MOB", "mobile check", "1", BILL, schema);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", "MOB-1");
        bill.set("amount", new BigDecimal("80"));
        SaveServiceHelper.save(new DynamicObject[] {bill});

        FormView sample = view("idi_sample_mobile", new IDISampleMobileFormPlugin());
        sample.open();
        IDataModel model = sample.getModel();
        model.setValue("objecttype", BILL);
        model.setValue("objectnumber", "MOB-1");
        model.setValue("schemanumber", schemaRow.getPkValue());
        // OK runs the summary for the entered bill type, number and schema and fills the dynamic
        // panel; the panel carries the licence text and no "goresult" entry.
        sample.click("btn_ok");
        String overview = JSON.toJSONString(sample.getControlMetadata("dynamicpanel"));
        assertTrue(overview.contains("许可"), overview);
        assertFalse(overview.contains("goresult"));

        // the licence refused the summary; the insight page shows a result run behind the licence
        String billId = String.valueOf(bill.getPkValue());
        // Runs the schema directly, converts the result for mobile and caches its JSON under bill
        // type and id, which is what the insight page then shows.
        Map<String, Object> mobile = new IDISchemaResultMobileDataConvert()
            .convertObject(TestBills.run(schema, BILL, (Long) bill.getPkValue()), schema);
        CacheManager.put(BILL, billId, IDIJSONUtils.toJsonString(mobile));
        // Clicking overview shows the insight form with the bill id as its "billid" parameter; the
        // test then opens that parameter itself with the insight plugin.
        sample.click("overview");
        FormShowParameter shown = sample.getShownForms().get(0);
        assertEquals(billId, shown.getCustomParam("billid"));
        FormView insight = new FormView(shown, new IDIDataInsightMobileFormPlugin());
        CustomControl card = insight.declareControl("customcontrolap", CustomControl.class);
        insight.open();
        assertEquals("success", ((Map<?, ?>) card.getData()).get("status"));
        // A deep scan collects every dataList in the card data; sending it back as the
        // detailResult event makes the insight page show the detail form.
        Object detail = JSONPath.eval(card.getData(), "$..dataList");
        insight.customEvent("customcontrolap", "detailResult", JSON.toJSONString(detail));
        // The detail page gets one entry row per rule, and the first row's status is "agree".
        FormView detailPage = insight.openChild(insight.getShownForms().get(0), new IDIDetailMobileFormPlugin());
        assertEquals(2, detailPage.getModel().getEntryRowCount("entryentity"));
        assertEquals("agree", detailPage.getModel().getValue("status", 0));
    }
}
