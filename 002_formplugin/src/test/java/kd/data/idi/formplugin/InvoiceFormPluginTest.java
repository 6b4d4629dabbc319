/*
 * Tests the invoice check config form and the viewer of recognised invoices. The first test
 * declares a bill, an invoice type and the config entities, then gets the config form shown from a
 * new schema's invoice check item. It enables fixed check rows, and the parameter dialogs' save
 * writes back into the parent row. It also adds a custom item whose rule comes from the condition
 * editor, sets custom invoice params through a child form, and parses OK's JSON as InvoiceConfig.
 * Child forms are found by their index in getShownForms, so the order of the clicks matters. The
 * second test feeds invoice results as JSON and checks how the failed/passed split and the shown
 * image follow clicks.
 */
package kd.data.idi.formplugin;

import static kd.data.idi.formplugin.FormTestData.bill;
import static kd.data.idi.formplugin.FormTestData.comboValues;
import static kd.data.idi.formplugin.FormTestData.condition;
import static kd.data.idi.formplugin.FormTestData.declare;
import static kd.data.idi.formplugin.FormTestData.lastShown;
import static kd.data.idi.formplugin.FormTestData.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.InvoiceConfig;
import kd.data.idi.data.InvoiceConfigCustom;
import kd.data.idi.data.InvoiceImageResult;
import kd.data.idi.data.InvoiceImageRuleResult;

/**
 * The invoice check config (its fixed check items with their parameter dialog, a custom item with
 * a rule) and the viewer of recognised invoices, opened as the schema form and the result page
 * open them.
 */
class InvoiceFormPluginTest {
    /**
     * Declared with bill(), so it is also listed in bos_entityobject and can be chosen as the
     * schema's source bill.
     */
    private static final String BILL = "idi_t_invbill";
    /**
     * A plain entity type; it serves as the invoicetype combo value and as the second entity in
     * the rule's field tree.
     */
    private static final String INVOICE = "idi_t_invordinary";

    @Test
    void invoiceConfigTakesCheckItemParametersAndACustomItemAndReturnsThem() {
        // company:org and applydate:date are the fields the company and date combos are expected
        // to offer.
        bill(BILL, "billno:text", "company:org", "amount:decimal", "applydate:date", "entry.qty:decimal");
        declare(new MainEntityType(INVOICE), "invoiceno:text", "totalamount:decimal");
        MainEntityType form = declare(new MainEntityType("idi_invoice_config"), "iscompletedofstamp:bool",
            "companyfield:combo", "usecustominvoiceparam:bool", "custominvoiceparam:text",
            "custominvoiceparamjson:text", "noinvoicetip:text", "ocrinvoicecondition:text", "ocrinvoicejson:text",
            "point_deduct_config:text", "point_deduct_config_value:text", "startcondition:text",
            "startconditionjson_tag:text", "invoicetype:combo", "checkname:text",
            "prepare_entryentity.checkitem_name:text", "prepare_entryentity.is_enable:bool",
            "prepare_entryentity.checkitem_paramconfig:text", "prepare_entryentity.paramconfig_value:text",
            "prepare_entryentity.points_deduct_proportion:int", "itementry.invoicetype_txt:text",
            "itementry.customconfigjson:text", "rulelist.title:text", "rulelist.showwords:text",
            "rulelist.ispass:bool", "rulelist.rulejson:text", "rulelist.status:text", "rulelist.rule:text",
            "rulelist.points_deduct_proportion2:int", "rulelist.showallchecktrue:bool");
        ((ComboProp) form.findProperty("invoicetype"))
            .setComboItems(Arrays.asList(new ValueMapItem(INVOICE, new LocaleString("ordinary invoice"))));
        // The fixed-item parameter dialog; amountfield and fromdatefield are filled from the
        // bill's fields.
        declare(new MainEntityType("idi_invoice_paramconfig"), "amountfield:combo", "fromdatefield:combo",
            "fromdate:date", "numberrange:text");
        declare(new MainEntityType("idi_invoice_customparam"), "clientid:combo", "secret:combo", "bxdkey:combo");
        // detailShown builds a score-mode schema with one invoice check item and returns the
        // detail form it showed; a null detail config opens a new config.
        FormView view = new FormView(FormTestData.detailShown(BILL, AnalysisMode.SCORE.getType(), "invoice", null),
            new IDIInvoiceFormPlugin());
        view.open();
        IDataModel model = view.getModel();
        // Nine fixed check rows; rows 6, 7 and 8 are configured below.
        assertEquals(9, model.getEntryRowCount("prepare_entryentity"));
        // Only company, the org field, is offered as the company field.
        assertEquals(Arrays.asList("company"), comboValues(view, "companyfield"));

        // a check enabled with a percentage, then disabled again
        model.setEntryCurrentRowIndex("prepare_entryentity", 0);
        // Enabling, setting a percentage, then disabling row 0 should leave row 0 disabled in the
        // returned config.
        model.setValue("is_enable", true, 0);
        model.setValue("points_deduct_proportion", 5, 0);
        model.setValue("is_enable", false, 0);

        // the fixed items: full amount and cross-year through the parameter dialog, consecutive numbers
        model.setEntryCurrentRowIndex("prepare_entryentity", 6);
        model.setValue("is_enable", true, 6);
        // Clicking the parameter cell on the current row shows the dialog; it is the first form
        // this view showed.
        view.click("checkitem_paramconfig");
        FormView amount = view.openChild(view.getShownForms().get(0), new IDIInvoiceParamConfigFormPlugin());
        // Only the decimal header field amount is offered; the entry field entry.qty is not.
        assertEquals(Arrays.asList("amount"), comboValues(amount, "amountfield"));
        amount.getModel().setValue("amountfield", "amount");
        amount.click("save");
        // Saving the dialog writes the chosen field into row 6's paramconfig_value.
        assertEquals("amount", model.getValue("paramconfig_value", 6));
        model.setEntryCurrentRowIndex("prepare_entryentity", 7);
        model.setValue("is_enable", true, 7);
        view.click("checkitem_paramconfig");
        // The second shown form is the cross-year dialog, whose date combo offers only applydate.
        FormView crossYear = view.openChild(view.getShownForms().get(1), new IDIInvoiceParamConfigFormPlugin());
        assertEquals(Arrays.asList("applydate"), comboValues(crossYear, "fromdatefield"));
        // A fixed instant, compared only for equality after the JSON round trip.
        Date from = new Date(1704067200000L);
        crossYear.getModel().setValue("fromdatefield", "applydate");
        crossYear.getModel().setValue("fromdate", from);
        crossYear.click("save");
        model.setEntryCurrentRowIndex("prepare_entryentity", 8);
        model.setValue("is_enable", true, 8);
        // Enabling row 8 fills its parameter with 1 without a dialog; it returns as the number
        // range.
        assertEquals("1", model.getValue("paramconfig_value", 8));
        view.click("btnok");
        // OK while companyfield is empty only raises a tip notice, so the form stays open for the
        // rest of the test.
        assertEquals("tip", view.getNotices().get(0).type());
        model.setValue("companyfield", "company");

        // a custom item with one rule whose condition comes from the condition editor
        view.invokeOperation("newentry", "newentry", "itementry");
        // The custom item row is added before additem is clicked, so the rule list belongs to
        // itementry row 0.
        view.click("additem");
        model.setValue("invoicetype", INVOICE);
        // Choosing the invoice type copies the combo's caption into invoicetype_txt.
        assertEquals("ordinary invoice", model.getValue("invoicetype_txt", 0));
        model.setEntryCurrentRowIndex("rulelist", 0);
        model.setValue("title", "large", 0);
        model.setValue("showwords", "invoice over 1000", 0);
        view.click("rule");
        // The third shown form is the condition editor; its tree params hold fields of both the
        // bill and the invoice type under a _billObj prefix.
        String tree = view.getShownForms().get(2).getCustomParam("treenodes");
        assertTrue(tree.contains(BILL + "_billObj.billno") && tree.contains(INVOICE + "_billObj.totalamount"));
        // Closing the child under action id rule hands back the condition JSON as the editor
        // returns it, with the description over 1000.
        view.closeChild("rule", condition("totalamount", "GREATER", "over 1000"));
        model.setValue("usecustominvoiceparam", true);
        view.click("custominvoiceparam");
        // The fourth shown form, the custom param dialog, is opened for the source bill.
        assertEquals(BILL, view.getShownForms().get(3).getCustomParam("entitynumber"));
        FormView param = view.openChild(lastShown(view), new IDIInvoiceCustomFormPlugin());
        // Custom params offer header and entry fields alike.
        assertTrue(comboValues(param, "clientid").containsAll(Arrays.asList("billno", "entry.qty")));
        param.getModel().setValue("clientid", "billno");
        param.getModel().setValue("bxdkey", "entry.qty");
        param.click("btnok");
        // Reopening the dialog shows the saved bxdKey, so values saved from the child persist in
        // the parent.
        view.click("custominvoiceparam");
        assertEquals("entry.qty", view.openChild(lastShown(view), new IDIInvoiceCustomFormPlugin()).getModel()
            .getValue("bxdkey"));
        view.click("btnok");

        InvoiceConfig returned = JSON.parseObject((String) view.getReturnData(), InvoiceConfig.class);
        assertEquals("company", returned.getCompanyFieldName());
        // Rows 6, 7 and 8 surface as full amount, cross-year with its date field and start date,
        // and number range.
        assertTrue(returned.isFullAmountOfAllInvoices());
        assertEquals("amount", returned.getAmountFieldName());
        assertTrue(returned.isCrossOneYear());
        assertEquals("applydate", returned.getRequestDateField());
        assertEquals(from, returned.getFromDate());
        assertEquals(Integer.valueOf(1), returned.getNumberRange());
        assertEquals("billno", returned.getCustomInvoiceParam().getClientId());
        assertEquals("entry.qty", returned.getCustomInvoiceParam().getBxdKey());
        assertEquals(0, returned.getCertifiedOfInvoiceDeductionGradePercent());
        InvoiceConfigCustom custom = returned.getCustomList().get(0);
        assertEquals(INVOICE, custom.getInvoiceType());
        assertEquals(1, custom.getRuleList().size());
        assertEquals("over 1000", custom.getRuleList().get(0).getCondition().getDescription().toString());
    }

    /**
     * Builds one result with a single rule: it passes with the text authentic when failedRule is
     * null, and otherwise fails with failedRule as its text.
     */
    private static InvoiceImageResult invoice(String number, String type, String image, String failedRule) {
        InvoiceImageResult result = new InvoiceImageResult();
        result.setInvoiceNo(number);
        result.setInvoiceType(type);
        result.setImageNo(image);
        InvoiceImageRuleResult rule = new InvoiceImageRuleResult();
        rule.setPass(failedRule == null);
        rule.setText(failedRule == null ? "authentic" : failedRule);
        result.setRuleResults(Arrays.asList(rule));
        return result;
    }

    @Test
    void invoiceViewerSplitsFailedFromPassedInvoicesAndShowsEachImage() {
        // entryentity lists the failed invoices, and errorentry the failed rule texts of the
        // clicked one.
        declare(new MainEntityType("idi_invoice_view"), "entryentity.errorinvoiceno:text",
            "entryentity.invoiceconfig:text", "errorentry.erroritem:text");
        // INV-1 (type 1) passes, and INV-2 (type 4) fails.
        List<InvoiceImageResult> results = Arrays.asList(invoice("INV-1", "1", "img-1", null),
            invoice("INV-2", "4", "img-2", "amount over the bill"));
        FormView view = view("idi_invoice_view", new IDIInvoiceViewFormPlugin(), "invoiceresult",
            JSON.toJSONString(results));
        // The controls are declared before open, so what the plug-in writes to the tree and the
        // image is captured.
        TreeView tree = view.declareControl("treeviewap", TreeView.class);
        CustomControl image = view.declareControl("invoiceimage", CustomControl.class);
        view.open();
        IDataModel model = view.getModel();
        // Only the failing INV-2 goes to entryentity.
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertEquals("INV-2", model.getValue("errorinvoiceno", 0));
        // Under the first root the type node id is the type code plus _isType, and the passing
        // INV-1 sits beneath it.
        TreeNode type = tree.getNodes().get(0).getChildren().get(0);
        assertEquals("1_isType", type.getId());
        assertEquals("INV-1", type.getChildren().get(0).getText());
        // The image starts on the passing invoice; its billSrc carries the image number as a query
        // parameter.
        assertTrue(((Map<?, ?>) image.getData()).get("billSrc").toString().contains("imageNo=img-1&"));

        ((EntryGrid) view.getControl("entryentity")).rowClick(0);
        // A row click fills errorentry with the failed rule text and switches the image to img-2.
        assertEquals("amount over the bill", model.getValue("erroritem", 0));
        assertTrue(((Map<?, ?>) image.getData()).get("billSrc").toString().contains("imageNo=img-2&"));
        // Clicking INV-1 under type 1 empties errorentry, since it passed, and switches the image
        // back to img-1.
        tree.nodeClick("1", "INV-1");
        assertEquals(0, model.getEntryRowCount("errorentry"));
        assertTrue(((Map<?, ?>) image.getData()).get("billSrc").toString().contains("imageNo=img-1&"));
        // The viewer returns nothing to its opener.
        assertNull(view.getReturnData());
    }
}
