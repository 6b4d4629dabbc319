/*
 * Opens the linked-bill rule dialog and its cross-entry dialog the way the schema form does, with
 * a LinkUpBillConfig, a list of rules and a hover-field config serialized as custom parameters.
 * Each test edits the model, replies for child editors through closeChild, then checks either the
 * JSON returned on OK or the error notice that keeps the dialog open. Rule scripts name fields
 * with the OBJ prefix, and the bill declares three entries so that the two-entry limit can be
 * exceeded.
 */
package kd.data.idi.formplugin;

import static kd.data.idi.formplugin.FormTestData.lastNotice;
import static kd.data.idi.formplugin.FormTestData.lastShown;
import static kd.data.idi.formplugin.FormTestData.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.FilterGrid;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillConfig;
import kd.data.idi.data.Relation;
import kd.data.idi.util.IDIJSONUtils;

/**
 * The linked-bill rule dialog and its cross-entry rule dialog as the schema form opens them, the
 * user's edits and the JSON they return (F4, F5).
 */
class DecisionFormPluginTest {
    /**
     * Source bill: head fields, plus the three entries items, lines and parts.
     */
    private static final String BILL = "idi_t_rulebill";
    /**
     * Target bill used by the custom and BOTP relations.
     */
    private static final String TARGET = "idi_t_ruletarget";
    /**
     * Prefix that rule scripts put before a field path, so OBJ + "items.qty" reads
     * idi_t_rulebill_billObj.items.qty.
     */
    private static final String OBJ = BILL + "_billObj.";

    @BeforeAll
    static void declare() {
        FormTestData.bill(BILL, "billno:text", "amount:decimal", "bizdate:date", "items.qty:decimal",
            "items.price:decimal", "lines.qty:decimal", "lines.due:date", "parts.qty:decimal");
        FormTestData.bill(TARGET, "billno:text", "amount:decimal");
        FormTestData.declare(new MainEntityType("idi_condition_config"), "checktype:combo", "relation:combo",
            "target:basedata=bos_entityobject", "targetqueryrule:text", "targetqueryrule_json:text",
            "crossentryrule:text", "crossentryrule_json:text", "startcondition:text", "startcondition_json:text",
            "targetexistwords:text", "targetnotexistwords:text", "exitalarm:bool", "rulelist.title:text",
            "rulelist.ispass:bool", "rulelist.percent:int", "rulelist.status:text", "rulelist.rule:text",
            "rulelist.rulejson:text", "rulelist.showallchecktrue:bool", "rulelist.showallentrychecktrue:bool",
            "show_list.billtype:combo", "show_list.propdisplayname:text", "show_list.propname:text",
            "show_list.displayname:text", "setentry.deductitem:combo", "setentry.deductpercent:int",
            "setentry.commonpass:bool");
    }

    private static IDICondition condition(String script, String description) {
        IDICondition condition = new IDICondition();
        condition.setScript(script);
        condition.setDescription(new LocaleString(description));
        return condition;
    }

    /** The rule dialog opened as the schema form opens it for a check item. */
    private static FormView openRule(Relation relation, String target, IDICondition match, DecisionRule... rules) {
        // The check type is always CheckBillContent, and the relation, the target and the match
        // condition come from the test.
        LinkUpBillConfig config = new LinkUpBillConfig();
        config.setCheckType(LinkUpBillConfig.CheckType.CheckBillContent);
        config.setRelation(relation);
        config.setMatchCondition(match);
        // A single preset hover row on srcbill and items.qty, which later tests restore, replace
        // or duplicate.
        DecisionFrontEndConfigField hover = new DecisionFrontEndConfigField();
        hover.setBillType("srcbill");
        hover.setPropName("items.qty");
        hover.setPropDisplayName("qty");
        DecisionFrontEndConfig frontEnd = new DecisionFrontEndConfig();
        frontEnd.setHoverFieldContents(Collections.singletonList(hover));
        FormView view = view("idi_condition_config", new IDIDecisionFormPlugin(), "entitynumber", BILL, "matchBill",
            target, "analysisModel", AnalysisMode.SCORE.getType(), "linkupbillconfig", IDIJSONUtils.toJsonString(config),
            "detailConfig", IDIJSONUtils.toJsonString(Arrays.asList(rules)), "rule_frontend_config",
            IDIJSONUtils.toJsonString(frontEnd));
        // Every caller relies on the dialog opening; a failed open stops the test here.
        assertTrue(view.open());
        return view;
    }

    private static DecisionRule rule(String name, String script) {
        DecisionRule rule = new DecisionRule();
        rule.setName(name);
        rule.setRule(condition(script, name));
        // Every rule deducts 30 percent, and the returned rule is expected to keep that value.
        rule.setDeductionGradePercent(30);
        return rule;
    }

    @Test
    void restoresTheRuleTakesTheEditorsResultsAndReturnsIt() {
        FormView view = openRule(Relation.SELF, null, null, rule("large", OBJ + "amount > 100"));
        assertEquals("large", view.getModel().getValue("title", 0));
        assertEquals(30, view.getModel().getValue("percent", 0));
        // The dialog is expected to have three deduction rows for a content check, compared with
        // one for an existence check.
        assertEquals(3, view.getModel().getEntryRowCount("setentry"));
        assertEquals("items.qty", view.getModel().getValue("propname", 0));
        assertEquals(Boolean.TRUE, view.isVisible("crossentryflex"));

        view.getModel().setEntryCurrentRowIndex("rulelist", 0);
        view.click("rule");
        FormShowParameter editor = lastShown(view);
        assertEquals("idi_condition_edit", editor.getFormId());
        // The condition editor's tree nodes are expected to include entry fields under the OBJ
        // prefix.
        assertTrue(((String) editor.getCustomParam("treenodes")).contains("\"" + OBJ + "items.qty\""));
        view.closeChild("rule", IDIJSONUtils.toJsonString(condition(OBJ + "items.qty > 5", "many")));
        assertEquals("many", view.getModel().getValue("rule", 0));
        // Once the rule uses an entry field, the entry-level option is expected to become visible.
        assertEquals(Boolean.TRUE, view.isVisible("showallentrychecktrue"));

        view.getModel().setEntryCurrentRowIndex("show_list", 0);
        view.click("propdisplayname");
        FormShowParameter picker = lastShown(view);
        assertEquals("idi_fieldlist", picker.getFormId());
        // The hover picker is limited to the entries that the rules use, here only items.
        assertEquals("[items]", String.valueOf((Object) picker.getCustomParam("limitfields")));
        view.closeChild("setBillField", new String[][] {{"items.price", "price"}});

        view.click("crossentryrule");
        assertEquals("idi_crossentryrule", lastShown(view).getFormId());
        // A cross-entry reply may have no script; only its description is checked in the returned
        // config.
        view.closeChild("setCrossEntryRule", IDIJSONUtils.toJsonString(condition(null, "items.qty = lines.qty")));
        view.click("startcondition");
        view.closeChild("setStartCondition", IDIJSONUtils.toJsonString(condition(OBJ + "amount > 0", "positive")));
        assertEquals("positive", view.getModel().getValue("startcondition"));

        view.click("btnok");
        assertTrue(view.isClosed());
        JSONObject result = JSON.parseObject((String) view.getReturnData());
        DecisionRule returned = IDIJSONUtils.jsonCastToList(result.getString("ruleList"), DecisionRule.class).get(0);
        assertEquals(OBJ + "items.qty > 5", returned.getRule().getScript());
        assertEquals(30, returned.getDeductionGradePercent());
        LinkUpBillConfig config = IDIJSONUtils.cast(result.getString("linkupbillconfig"), LinkUpBillConfig.class);
        assertEquals(Relation.SELF, config.getRelation());
        assertEquals("items.qty = lines.qty", config.getCrossEntryRule().getDescription().getLocaleValue());
        assertEquals(3, config.getDeductionGradeConfigList().size());
        assertEquals("items.price", result.getJSONObject("frontEndConfig").getJSONArray("hoverFieldContents")
            .getJSONObject(0).getString("propName"));
        assertTrue(result.getString("startConditionJson").contains("positive"));
        // For a SELF relation, no matched bill is expected in the result.
        assertNull(result.get("matchBill"));
    }

    @Test
    void okRefusesIncompleteOrConflictingRules() {
        FormView custom = openRule(Relation.CUSTOM, TARGET, null, rule("same", OBJ + "amount > 1"));
        custom.click("btnok");
        // A CUSTOM relation without a target query rule is expected to be refused, with a notice
        // naming the missing rule.
        assertTrue(lastNotice(custom).contains("目标单查找规则"));
        custom.click("targetqueryrule");
        assertEquals(TARGET, lastShown(custom).getCustomParam("targetEntityNumber"));
        custom.closeChild("setTargetQueryRule", IDIJSONUtils.toJsonString(condition("x", "same number")));
        custom.click("btnok");
        assertTrue(custom.isClosed());
        assertEquals(TARGET, JSON.parseObject((String) custom.getReturnData()).getString("matchBill"));

        // When a match condition is restored and no rules are given, OK is expected to pass and
        // keep that condition.
        FormView restored = openRule(Relation.CUSTOM, TARGET, condition("x", "same number"));
        restored.click("btnok");
        assertEquals("same number", IDIJSONUtils.cast(JSON.parseObject((String) restored.getReturnData())
            .getString("linkupbillconfig"), LinkUpBillConfig.class).getMatchCondition().getDescription().getLocaleValue());
        FormView botp = openRule(Relation.BOTP, null, null);
        botp.click("btnok");
        // A BOTP relation with no target is expected to be refused.
        assertTrue(lastNotice(botp).contains("目标单类型"));

        FormView self = openRule(Relation.SELF, null, null,
            rule("three entries", OBJ + "items.qty > 0 && " + OBJ + "lines.qty > 0 && " + OBJ + "parts.qty > 0"));
        self.click("btnok");
        assertTrue(lastNotice(self).contains("分录/子分录字段超过限制"));
        self.getModel().setValue("title", "diff", 0);
        self.getModel().setValue("rulejson", IDIJSONUtils.toJsonString(condition("arrayDiff(a, b)", "d")), 0);
        // An arrayDiff rule together with any non-empty cross-entry rule, even "{}", is expected
        // to be refused with a notice naming arrayDiff.
        self.getModel().setValue("crossentryrule_json", "{}");
        self.click("btnok");
        assertTrue(lastNotice(self).contains("arrayDiff"));
        self.getModel().setValue("crossentryrule_json", "");
        int row = self.getModel().createNewEntryRow("show_list");
        self.getModel().setValue("billtype", "srcbill", row);
        self.getModel().setValue("propname", "items.qty", row);
        self.click("btnok");
        // The new row repeats the preset srcbill and items.qty pair, so OK is expected to report a
        // duplicate.
        assertTrue(lastNotice(self).contains("不能重复"));
        // There are two rows, so three additions reach the cap of 5 and the fourth is refused with
        // a notice.
        for (int i = 0; i < 4; i++) {
            self.itemClick("bar_frontend", "btn_new");
        }
        assertEquals(5, self.getModel().getEntryRowCount("show_list"));
        assertTrue(lastNotice(self).contains("≤5"));
        assertFalse(self.isClosed());
    }

    @Test
    void relationAndCheckTypeChangesClearWhatNoLongerFits() {
        FormView view = openRule(Relation.SELF, null, null, rule("large", OBJ + "amount > 100"));
        view.getModel().setValue("relation", Relation.BOTP.getType());
        // Switching to BOTP is expected to clear the rules and hover rows, and to refuse new rules
        // until a target is set.
        assertEquals(0, view.getModel().getEntryRowCount("rulelist"));
        assertEquals(0, view.getModel().getEntryRowCount("show_list"));
        assertFalse(view.invokeOperation("newentry", "newentry", "rulelist").isSuccess());
        view.getModel().setValue("target", TARGET);
        assertTrue(view.invokeOperation("newentry", "newentry", "rulelist").isSuccess());

        view.getModel().setValue("showallchecktrue", true, 0);
        view.getModel().setValue("showallentrychecktrue", true, 0);
        // Setting the entry-level flag is expected to clear the whole-bill flag, so the two never
        // hold together.
        assertEquals(Boolean.FALSE, view.getModel().getValue("showallchecktrue", 0));
        // An existence check is expected to drop the rules, keep one deduction row and show the
        // wording settings.
        view.getModel().setValue("checktype", LinkUpBillConfig.CheckType.CheckBillExists.getType());
        assertEquals(0, view.getModel().getEntryRowCount("rulelist"));
        assertEquals(1, view.getModel().getEntryRowCount("setentry"));
        assertEquals(Boolean.TRUE, view.isVisible("wordsconfig"));
    }

    /** The cross-entry dialog as the rule dialog opens it, the grid filled by the user. */
    private static FormView openCrossEntry(String... comparedFields) {
        FormView view = view("idi_crossentryrule", new IDICrossEntryRuleFormPlugin(), "entitynumber", BILL);
        view.declareControl("filtergridap", FilterGrid.class);
        assertTrue(view.open());
        FilterCondition condition = new FilterCondition();
        // The arguments are taken in pairs, each a field and the field it must equal; an odd count
        // runs past the end of the array.
        for (int i = 0; i < comparedFields.length; i += 2) {
            SimpleFilterRow row = new SimpleFilterRow();
            row.setFieldName(comparedFields[i]);
            row.setCompareType(CompareTypeEnum.FIELDEQUAL.getId());
            row.setValue(Collections.singletonList(new FilterValue(comparedFields[i + 1])));
            condition.addFilterRow(row);
        }
        ((FilterGrid) view.getControl("filtergridap")).SetValue(condition);
        return view;
    }

    @Test
    void crossEntryRuleComparesEntryFieldsOfAtMostTwoEntries() {
        FormView view = openCrossEntry("items.qty", "lines.qty");
        FilterGrid grid = view.getControl("filtergridap");
        List<Map<String, Object>> columns = grid.getFilterColumns();
        assertTrue(columns.stream().anyMatch(c -> "items.qty".equals(c.get("fieldName"))));
        // Only entry fields are expected as columns; the head field amount is not offered.
        assertTrue(columns.stream().noneMatch(c -> "amount".equals(c.get("fieldName"))));
        view.click("btnok");
        IDICondition returned = IDIJSONUtils.cast((String) view.getReturnData(), IDICondition.class);
        // The description is built from both sides, and the compared field is stored as its full
        // path lines.qty.
        assertEquals("qty = qty", returned.getDescription().getLocaleValue());
        assertEquals("lines.qty", returned.getFilterCondition().getFilterRow().get(0).getValue().get(0).getValue());

        FormView again = view("idi_crossentryrule", new IDICrossEntryRuleFormPlugin(), "entitynumber", BILL, "formula",
            view.getReturnData());
        again.declareControl("filtergridap", FilterGrid.class);
        again.open();
        assertEquals("items.qty", ((FilterGrid) again.getControl("filtergridap")).getFilterGridState()
            .getFilterCondition().getFilterRow().get(0).getFieldName());

        // These fields span three entries, so OK is expected to keep the dialog open with a notice
        // about the two-entry limit.
        FormView three = openCrossEntry("items.qty", "lines.qty", "items.price", "parts.qty");
        three.click("btnok");
        assertFalse(three.isClosed());
        assertTrue(lastNotice(three).contains("两个分录"));
    }
}
