/*
 * Drives the schema configuration form the way the host does, through the FormTestData harness.
 * Each test opens the form and meets the licence refusal first. It then pushes model edits,
 * clicks, child-dialog returns and confirmations through the view, and checks the model, the page
 * cache and the reloaded bill. The class-level declare step registers the schema entity, two test
 * bills and a permission grant once, so every test can store schemas against BILL and point items
 * at OTHER. saveSchema builds the two-category fixture shared by the load, copy and source tests,
 * and grades() is reused both as the stored grade and as a grade dialog's return.
 */
package kd.data.idi.formplugin;

import static kd.data.idi.TestBills.decision;
import static kd.data.idi.formplugin.FormTestData.lastNotice;
import static kd.data.idi.formplugin.FormTestData.lastShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.Area;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.BillFlowConfig;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.GradeItem;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.KeywordConfig;
import kd.data.idi.data.LinkUpBillConfig;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Relation;
import kd.data.idi.data.Schema;
import kd.data.idi.util.IDIJSONUtils;

/**
 * The schema config form as the list opens it: the licence check refuses, then the host's later
 * events and the user's actions run on the view: load, categories and check items, the detail
 * dialogs, source change, analysis mode, save with its checks and enable (F3).
 */
class SchemaFormPluginTest {
    /**
     * Source entity of every stored schema; OTHER is only the bill a detail dialog or a source
     * change switches to.
     */
    private static final String BILL = "idi_t_cfgbill";
    private static final String OTHER = "idi_t_cfgother";

    @BeforeAll
    static void declare() {
        FormTestData.declareSchema();
        FormTestData.bill(BILL, "billno:text", "amount:decimal");
        FormTestData.bill(OTHER, "billno:text");
        // Grants a permission item on idi_schema before any form opens; the item string is passed
        // through as given.
        FormTestData.grant("idi_schema", "4730fc5d000000ac");
    }

    /**
     * Pk and title both take the title text. Copying the decisions into an ArrayList makes the
     * list resizable, which the Arrays.asList view alone is not.
     */
    private static Area area(String title, Decision... decisions) {
        Area area = new Area();
        area.setPk(title);
        area.setTitle(title);
        area.setDecision(new ArrayList<>(Arrays.asList(decisions)));
        return area;
    }

    /**
     * A single grade with the condition "score >= 60", serialized as a JSON array. The same text
     * is stored as the schema grade and later returned from the grade dialog.
     */
    private static String grades() {
        GradeItem grade = new GradeItem();
        grade.setCondition("score >= 60");
        return IDIJSONUtils.toJsonString(Collections.singletonList(grade));
    }

    /** A stored schema: amounts (a self-bill rule of 60 and a keyword check of 40) and a bill flow area. */
    private static Long saveSchema(String number) {
        // Linked-bill item with mark 60, self relation and one rule named "large". That name later
        // shows up in the rule dialog's detailConfig parameter.
        Decision amount = decision("amount", MatchType.LINKUP_BILL.getType(), 60);
        LinkUpBillConfig self = new LinkUpBillConfig();
        self.setRelation(Relation.SELF);
        amount.setLinkUpBillConfig(self);
        DecisionRule rule = new DecisionRule();
        rule.setName("large");
        amount.setRules(Collections.singletonList(rule));
        // Marks in the amounts area add up to 60 + 40 = 100, and the flow item adds 0. The save
        // test shows a total of 80 being refused, so the fixture must sum to 100.
        Decision words = decision("words", MatchType.KEYWORD.getType(), 40);
        words.setKeywordConfig(new KeywordConfig());
        Decision flow = decision("nodes", MatchType.BILLFLOW.getType(), 0);
        flow.setBillFlowConfig(new BillFlowConfig());
        Schema schema = new Schema();
        schema.setAnalysisMode(AnalysisMode.SCORE.getType());
        schema.setArea(Arrays.asList(area("amounts", amount, words), area("flow", flow)));
        // Round-trips the grade JSON to obtain the GradeItem list type the schema holds.
        schema.setGrade(IDIJSONUtils.jsonCastToList(grades(), GradeItem.class));
        IDICondition start = new IDICondition();
        start.setDescription(new LocaleString("amount over 100"));
        schema.setStartCondition(start);
        // Stored with enable "0" against BILL; the generated primary key comes back as a Long.
        return (Long) FormTestData.saveSchema(number, "schema " + number, "0", BILL, schema).getPkValue();
    }

    /**
     * Every open first meets the licence refusal, whose notice mentions PRO_IDI. That notice takes
     * index 0, so a test's own notices start at index 1.
     */
    private static FormView open(Object... params) {
        FormView view = FormTestData.openSchema(params);
        assertTrue(view.getNotices().get(0).message().contains("PRO_IDI"));
        return view;
    }

    /**
     * Reloads from storage so assertions see what save and enable wrote, not what the model holds.
     */
    private static DynamicObject stored(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "idi_schema");
    }

    @Test
    void loadsEditsAndSavesASchema() {
        Long id = saveSchema("F-LOAD");
        // The form is loaded with two category rows (amounts, flow), and item row 1 of the
        // selected first category is "words". The page cache key MUTEX_OBJ_ID holds the bill id as
        // the edit lock.
        FormView view = open("billId", id);
        assertEquals("F-LOAD", view.getModel().getValue("number"));
        assertEquals(2, view.getModel().getEntryRowCount("c_panel"));
        assertEquals("words", view.getModel().getValue("d_name", 1));
        assertEquals("amount over 100", view.getModel().getValue("start_condition"));
        assertEquals(String.valueOf(id), view.getService(IPageCache.class).get("MUTEX_OBJ_ID"));

        // the rule dialog of the first item returns an upstream rule: control is locked to none
        view.getModel().setEntryCurrentRowIndex("d_panel", 0);
        view.click("detailconfig");
        FormShowParameter rule = lastShown(view);
        assertEquals("idi_condition_config", rule.getFormId());
        assertEquals(BILL, rule.getCustomParam("entitynumber"));
        assertTrue(((String) rule.getCustomParam("detailConfig")).contains("large"));
        // The dialog's result carries a BOTP relation, a replacement rule list and OTHER as the
        // match bill. closeChild with action setRule hands this JSON to the form.
        LinkUpBillConfig botp = new LinkUpBillConfig();
        botp.setRelation(Relation.BOTP);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ruleList", Collections.singletonList(Collections.singletonMap("name", "upstream paid")));
        result.put("linkupbillconfig", botp);
        result.put("matchBill", OTHER);
        view.closeChild("setRule", IDIJSONUtils.toJsonString(result));
        assertEquals(BillControlTypeEnum.NOCONTROL.getType(), view.getModel().getValue("controltype", 0));
        assertEquals(Boolean.FALSE, view.isEnabled("controltype", 0));

        // switching category keeps the edited items in the first one
        ((EntryGrid) view.getControl("c_panel")).userSelectRows(1);
        // After selecting category row 1 (flow), d_panel shows its single item "nodes". The first
        // category's c_decision_json already holds "upstream paid", so edits were written back
        // before the switch.
        assertEquals("nodes", view.getModel().getValue("d_name", 0));
        assertTrue(((String) view.getModel().getValue("c_decision_json", 0)).contains("upstream paid"));

        view.itemClick("bar_main", "btnsave");
        // Save serializes the whole schema into rule_tag. Reading it back proves the rule name,
        // match bill, relation and start condition all survived the dialog and the category
        // switch.
        Schema saved = IDIJSONUtils.cast(stored(id).getString("rule_tag"), Schema.class);
        Decision amount = saved.getArea().get(0).getDecision().get(0);
        assertEquals("upstream paid", amount.getRules().get(0).getName());
        assertEquals(OTHER, amount.getMatchBill().getEntityNumber());
        assertEquals(Relation.BOTP, amount.getLinkUpBillConfig().getRelation());
        assertEquals("amount over 100", saved.getStartCondition().getDescription().getLocaleValue());
        // Answering Yes to the setEnable prompt that follows save stores enable "1".
        view.confirm("setEnable", MessageBoxResult.Yes);
        assertEquals("1", stored(id).getString("enable"));
    }

    @Test
    void copyViewAndPresetLoadWithoutALockOrSave() {
        Long id = saveSchema("F-COPY");
        // A copy's name gains the "(复制)" (copy) suffix and it has no bill_id, so saving would
        // create a new bill. It also takes no lock.
        FormView copy = open("billId", id, "iscopy", true);
        assertEquals("schema F-COPY(复制)", copy.getModel().getValue("name"));
        assertNull(copy.getModel().getValue("bill_id"));
        assertNull(copy.getService(IPageCache.class).get("MUTEX_OBJ_ID"));

        // View-only mode hides the save button and takes no lock either.
        FormView onlyView = open("billId", id, "onlyview", true);
        assertEquals(Boolean.FALSE, onlyView.isVisible("btnsave"));
        assertNull(onlyView.getService(IPageCache.class).get("MUTEX_OBJ_ID"));

        // Marks the stored bill as preset, then reopens it. Save is disabled, and a second notice
        // mentioning "预置" (preset) follows the licence notice.
        DynamicObject preset = stored(id);
        preset.set("ispreset", true);
        SaveServiceHelper.save(new DynamicObject[] {preset});
        FormView presetView = open("billId", id);
        assertEquals(Boolean.FALSE, presetView.isEnabled("btnsave"));
        assertTrue(presetView.getNotices().get(1).message().contains("预置"));
    }

    @Test
    void eachItemTypeOpensItsDetailFormAndTakesItsResult() {
        FormView view = open();
        view.getModel().setValue("sourceentitynumber", BILL);
        view.itemClick("bar_c", "c_btnadd");
        ((EntryGrid) view.getControl("c_panel")).userSelectRows(0);
        view.invokeOperation("newentry", "newentry", "d_panel");
        // Each row holds a match type, the form id its detail dialog must open, and the close
        // action id the form listens for. Only the attachment type uses its form id as the action
        // id.
        String[][] forms = {{"news", "idi_news_config", "setNews"}, {"alarm", "idi_alarm_config", "setAlarm"},
            {"general_ledger", "idi_general_ledger_config", "setGeneralLedger"},
            {"keyword", "idi_keyword_config", "setKeyWord"}, {"invoice", "idi_invoice_config", "setInvoice"},
            {"budget", "idi_budget_config", "setBudget"}, {"billflow", "idi_billflow_config", "setBillFlow"},
            {"statistics", "idi_statistics_config", "setStatistics"},
            {"fasindex", "idi_fasindex_config", "setFasindex"},
            {"attachment", "idi_checkattachment", "idi_checkattachment"},
            {"linkup_bill", "idi_condition_config", "setRule"}};
        for (String[] form : forms) {
            view.getModel().setValue("match_type", form[0], 0);
            view.click("detailconfig");
            assertEquals(form[1], lastShown(view).getFormId());
            // The type name is put in name, in the rule list and next to an empty
            // linkupbillconfig. Whichever part a type's handler copies into detailconfig_json, the
            // assertion can find the type name there.
            String config = "{\"name\":\"" + form[0] + "\",\"ruleList\":[{\"name\":\"" + form[0] + "\"}]"
                + ",\"linkupbillconfig\":{}}";
            view.closeChild(form[2], config);
            assertTrue(((String) view.getModel().getValue("detailconfig_json", 0)).contains(form[0]), form[0]);
        }
        view.getModel().setValue("match_type", "future", 0);
        view.click("detailconfig");
        // A future item's return carries billType, which lands in match_bill as a reference to
        // OTHER.
        view.closeChild("setFuture", "{\"config\":{\"title\":\"plan\"},\"billType\":\"" + OTHER + "\"}");
        assertEquals(OTHER, ((DynamicObject) view.getModel().getValue("match_bill", 0)).getPkValue());
        // Neither logistics_information nor an unknown type opens a dialog, so the shown-form
        // count stays the same. The last notice says detail configuration is not supported.
        int shown = view.getShownForms().size();
        view.getModel().setValue("match_type", "logistics_information", 0);
        view.click("detailconfig");
        view.getModel().setValue("match_type", "ext_unknown", 0);
        view.click("detailconfig");
        assertEquals(shown, view.getShownForms().size());
        assertTrue(lastNotice(view).contains("不支持详情配置"));

        view.click("gradeconfig");
        assertEquals("idi_grade_config_form", lastShown(view).getFormId());
        // A returned grade makes the display field show "已填写" (filled in) rather than the JSON
        // itself.
        view.closeChild("gradeconfig", grades());
        assertEquals("已填写", view.getModel().getValue("gradeconfig"));
        // The start-condition dialog receives the source entity number. Its exprTran is written
        // back as the field's text.
        view.click("start_condition");
        assertEquals(BILL, lastShown(view).getCustomParam("entitynumber"));
        view.closeChild("setStartCondition", "{\"exprTran\":\"amount > 1\"}");
        assertEquals("amount > 1", view.getModel().getValue("start_condition"));
    }

    @Test
    void saveRefusesIncompleteSchemasAndSavesANewOneDisabled() {
        saveSchema("F-DUP");
        // Builds a new schema with one category and one enabled item marked 80. The category name
        // is left empty, and the number duplicates the stored F-DUP.
        FormView view = open();
        view.getModel().setValue("number", "F-DUP");
        view.getModel().setValue("analysis_mode", AnalysisMode.SCORE.getType());
        view.getModel().setValue("sourceentitynumber", BILL);
        view.itemClick("bar_c", "c_btnadd");
        ((EntryGrid) view.getControl("c_panel")).userSelectRows(0);
        view.invokeOperation("newentry", "newentry", "d_panel");
        view.getModel().setValue("is_enable", true, 0);
        view.getModel().setValue("d_name", "amount", 0);
        view.getModel().setValue("match_type", "linkup_bill", 0);
        view.getModel().setValue("decisionremark", 80, 0);
        view.getModel().setValue("detailconfig_json", "[{\"name\":\"large\"}]", 0);

        List<String> tips = new ArrayList<>();
        // Records the first notice a save adds, or null when it adds none. Each later edit fixes
        // one problem, so the five saves show the checks in order.
        Runnable save = () -> {
            int before = view.getNotices().size();
            view.itemClick("bar_main", "btnsave");
            tips.add(view.getNotices().size() > before ? view.getNotices().get(before).message() : null);
        };
        save.run();
        view.getModel().setValue("c_name", "amounts", 0);
        save.run();
        view.getModel().setValue("decisionremark", 100, 0);
        save.run();
        view.getModel().setValue("gradeconfigjson", grades());
        save.run();
        view.getModel().setValue("number", "F-NEW");
        save.run();
        // The order is missing category name, then total mark 80, then missing total-score grade
        // config, then duplicate number. The fifth save passes with no notice.
        assertTrue(tips.get(0).contains("分类名"), tips.get(0));
        assertTrue(tips.get(1).contains("80"), tips.get(1));
        assertTrue(tips.get(2).contains("总分配置"), tips.get(2));
        assertTrue(tips.get(3).contains("重复"), tips.get(3));
        assertNull(tips.get(4));

        // A new schema is stored disabled ("0"), with the mark of 100 and the rule typed into
        // detailconfig_json.
        DynamicObject saved = stored(view.getModel().getValue("bill_id"));
        assertEquals("0", saved.getString("enable"));
        Decision amount = IDIJSONUtils.cast(saved.getString("rule_tag"), Schema.class).getArea().get(0).getDecision().get(0);
        assertEquals(100, amount.getMark());
        assertEquals("large", amount.getRules().get(0).getName());
        // Answering No to the enable prompt leaves enable "0" and shows a notice saying the schema
        // is disabled.
        view.confirm("setEnable", MessageBoxResult.No);
        assertEquals("0", stored(saved.getPkValue()).getString("enable"));
        assertTrue(lastNotice(view).contains("禁用"));
    }

    @Test
    void sourceChangeAsksFirstAndNoScoreModeDropsMarks() {
        FormView view = open("billId", saveSchema("F-SRC"));
        // Changing the source asks first. No restores BILL and keeps both categories.
        view.getModel().setValue("sourceentitynumber", OTHER);
        view.confirm("CHANGE_SOURCE_NUMBER_CALLBACK", MessageBoxResult.No);
        assertEquals(BILL, ((DynamicObject) view.getModel().getValue("sourceentitynumber")).getPkValue());
        assertEquals(2, view.getModel().getEntryRowCount("c_panel"));

        // Switching to no-score mode zeroes the item marks, clears the grade JSON and disables the
        // grade button.
        view.getModel().setValue("analysis_mode", AnalysisMode.NOSCORE.getType());
        assertEquals(0, ((Number) view.getModel().getValue("decisionremark", 0)).intValue());
        assertNull(view.getModel().getValue("gradeconfigjson"));
        assertEquals(Boolean.FALSE, view.isEnabled("gradeconfig"));

        view.getModel().setValue("sourceentitynumber", OTHER);
        // Yes accepts the new source and clears both the categories and their items.
        view.confirm("CHANGE_SOURCE_NUMBER_CALLBACK", MessageBoxResult.Yes);
        assertEquals(0, view.getModel().getEntryRowCount("c_panel"));
        assertEquals(0, view.getModel().getEntryRowCount("d_panel"));
    }
}
