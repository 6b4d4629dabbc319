/*
 * Drives each detail dialog that the schema form opens for a check item through an in-memory
 * FormView: the dialog is opened with the custom parameters the schema form would pass, the user's
 * edits and child-page replies are simulated, and the config JSON it returns is parsed and
 * checked. Field metadata is declared with FormTestData as "name:type" specs, and base-data rows
 * are saved with the saved helper before a dialog reads them. Several tests also assert that OK
 * refuses incomplete input by posting an error notice and returning no data.
 */
package kd.data.idi.formplugin;

import static kd.data.idi.formplugin.FormTestData.bill;
import static kd.data.idi.formplugin.FormTestData.comboValues;
import static kd.data.idi.formplugin.FormTestData.condition;
import static kd.data.idi.formplugin.FormTestData.declare;
import static kd.data.idi.formplugin.FormTestData.lastShown;
import static kd.data.idi.formplugin.FormTestData.view;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.AlarmConfig;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.BillFlowConfig;
import kd.data.idi.data.BillFlowConfigDetail;
import kd.data.idi.data.BudgetConfig;
import kd.data.idi.data.FasindexConfig;
import kd.data.idi.data.GeneralLedger;
import kd.data.idi.data.StatisticsConfig;
import kd.data.idi.data.TimeLine;
import kd.data.idi.data.statistics.AlarmHoverSettingRow;

/**
 * The detail dialogs the schema form opens for a check item (alarm, statistics, bill flow, future,
 * financial index, general ledger, budget), each opened as the schema form opens it and driven as
 * the user fills it in, down to the config it returns.
 */
class ConfigDialogPluginTest {
    /**
     * Source bill shared by most tests; the asserts depend on its field set declared in
     * declareTypes.
     */
    private static final String BILL = "idi_t_cfgbill";
    /**
     * A second bill, used as the target or linked bill; it has a date field auditdate that BILL
     * lacks.
     */
    private static final String TARGET = "idi_t_cfgtarget";
    /**
     * Bill for the ledger test, carrying an org field and a customer base-data field that the
     * ledger dialog offers as source fields.
     */
    private static final String GL_BILL = "idi_t_cfgglbill";

    @BeforeAll
    static void declareTypes() {
        // The only date field is bizdate, and the only entry fields are entry.material and
        // entry.qty; the combo lists asserted below are exactly these, so adding a field here
        // changes several expected lists.
        bill(BILL, "billno:text", "amount:decimal", "bizdate:date", "entry.material:text", "entry.qty:decimal");
    }

    /**
     * Reduces a filter-grid column to the ids of its offered compare types, so that tests can
     * assert with contains and subList.
     */
    private static List<String> compareTypes(Map<String, Object> column) {
        return ((List<?>) column.get("compareTypes")).stream().map(t -> ((CompareTypeDto) t).getId())
            .collect(Collectors.toList());
    }

    @Test
    void alarmOffersItsCompareTypesAndReturnsTheConditionAndHoverRows() {
        declare(new MainEntityType("idi_alarm_config"), "success_text:text", "fail_text:text", "checkvote:bool",
            "entryentity.propname:text", "entryentity.propdisplayname:text", "entryentity.displayname:text");
        AlarmConfig saved = new AlarmConfig();
        saved.setSuccessText("all clear");
        saved.setHoverSetting(Arrays.asList(new AlarmHoverSettingRow("billno", "billno", "No.")));
        // The dialog is opened in no-score mode with a saved config that has a success text and
        // one hover row, both of which must survive to the returned JSON.
        FormView view = new FormView(FormTestData.detailShown(BILL, AnalysisMode.NOSCORE.getType(), "alarm",
            JSON.toJSONString(saved)), new IDIAlarmFormPlugin());
        // The filter grid is declared before open so that the plugin has a control on which to set
        // its columns.
        FilterGrid grid = view.declareControl("filtergridap", FilterGrid.class);
        view.open();

        // The columns are keyed by field name; an entry column appears under its bare name, for
        // example material rather than entry.material.
        Map<String, Map<String, Object>> columns = grid.getFilterColumns().stream()
            .collect(Collectors.toMap(c -> (String) c.get("fieldName"), c -> c));
        // SIMILAR is expected on the head text field but not on the entry text field, date columns
        // are expected to begin with TODAY, YESTERDAY and IDI_BETWEEN_1W, and decimals are
        // expected to get GREATER but not BETWEEN.
        assertTrue(compareTypes(columns.get("billno")).contains("SIMILAR"));
        assertFalse(compareTypes(columns.get("material")).contains("SIMILAR"));
        assertEquals(Arrays.asList("TODAY", "YESTERDAY", "IDI_BETWEEN_1W"),
            compareTypes(columns.get("bizdate")).subList(0, 3));
        assertTrue(compareTypes(columns.get("amount")).contains("GREATER"));
        assertFalse(compareTypes(columns.get("amount")).contains("BETWEEN"));
        assertEquals(Boolean.FALSE, view.isVisible("checkvote"));
        // The saved hover row is expected to be restored into row 0 of the entry.
        assertEquals("No.", view.getModel().getValue("displayname", 0));

        // the user filters on an entry field, then picks an entry field for the hover row
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName("qty");
        row.setCompareType("GREATER");
        row.setLeftBracket("(");
        FilterCondition condition = new FilterCondition();
        condition.addFilterRow(row);
        grid.SetValue(condition);
        view.click("propdisplayname");
        FormShowParameter picker = view.getShownForms().get(0);
        // The hover field picker is limited to the entry that the filter uses, because the filter
        // row is on qty in entry.
        assertEquals(Arrays.asList("entry"), picker.getCustomParam("limitfields"));
        // The reply mimics the picker returning one row of field name and caption under the
        // callback id the plugin is expected to use.
        view.closeChild("fieldSelectPageCloseBack", new String[][] {{"entry.material", "material"}});
        view.click("btnok");
        assertNull(view.getReturnData());
        assertEquals("error", view.getNotices().get(0).type());

        row.setRightBracket(")");
        view.click("btnok");
        // The success text comes from the saved config unchanged, while the filter row and the
        // hover field come from the user's edits.
        AlarmConfig returned = JSON.parseObject((String) view.getReturnData(), AlarmConfig.class);
        assertEquals("all clear", returned.getSuccessText());
        assertEquals("qty", returned.getFilterCondition().getFilterRow().get(0).getFieldName());
        assertEquals("entry.material", returned.getHoverSetting().get(0).getPropName());
        assertTrue(view.isClosed());
    }

    @Test
    void statisticsBuildsEntryDimensionRowsFromTheTargetBillAndReturnsThem() {
        declare(new MainEntityType("idi_statistics_config"), "targetbilltype:basedata=bos_entityobject",
            "condition:text", "condition_json:text", "customerlast:text", "dimfieldtype:combo", "dimpropname:combo",
            "showfield:combo", "renameshowfield:text", "dimentryentity.method:combo",
            "dimentryentity.propnamedim:combo", "dimentryentity.displaynamedim:text",
            "dimentryentity.lasttimepropname:combo", "nodimentryentity.propnamenodim:combo",
            "nodimentryentity.displaynamenodim:text");
        // Only the entity number is passed; there is no saved config, so every value asserted
        // later comes from the edits.
        FormView view = view("idi_statistics_config", new IDIStatisticsFormPlugin(), "entitynumber", BILL);
        view.open();
        // The target bill is set to the source bill itself, so the target's fields are BILL's
        // fields.
        view.getModel().setValue("targetbilltype", BILL);
        view.click("condition");
        assertEquals(BILL, view.getShownForms().get(0).getCustomParam("targetEntityNumber"));
        Map<String, String> target = new HashMap<>();
        // The editor's reply carries the condition under the key formula, and the dialog is
        // expected to show its description text.
        target.put("formula", condition("bizdate", "TODAY", "today's bills"));
        view.closeChild("setTargetCondition", target);
        assertEquals("today's bills", view.getModel().getValue("condition"));

        IDataModel model = view.getModel();
        model.setValue("dimfieldtype", "ENTRY");
        // With the dimension type ENTRY, only entry fields are offered as the dimension; the
        // last-time field offers only the date field.
        assertEquals(Arrays.asList("entry.material", "entry.qty"), comboValues(view, "dimpropname"));
        assertEquals(Arrays.asList("bizdate"), comboValues(view, "lasttimepropname"));
        assertTrue(comboValues(view, "method").contains("LAST"));
        model.setValue("dimpropname", "entry.material");
        // Once entry.material is the dimension, it is left out of the row-level field choices, so
        // only entry.qty remains.
        assertEquals(Arrays.asList("entry.qty"), comboValues(view, "propnamedim"));
        assertEquals(2, model.getEntryRowCount("dimentryentity"));
        // The dialog starts with two rows; two further additions are made, and the next one is
        // expected to fail.
        view.invokeOperation("dimnewentry", "newentry", "dimentryentity");
        view.invokeOperation("dimnewentry", "newentry", "dimentryentity");
        assertFalse(view.invokeOperation("dimnewentry", "newentry", "dimentryentity").isSuccess());
        model.setValue("method", "SUM", 0);
        model.setValue("propnamedim", "entry.qty", 0);
        model.setValue("displaynamedim", "total", 0);
        model.setValue("method", "COUNT", 1);
        model.setValue("displaynamedim", "bills", 1);
        // A COUNT row is expected to disable its field cell, since a count needs no field.
        assertEquals(Boolean.FALSE, view.isEnabled("propnamedim", 1));
        view.click("btnok");

        StatisticsConfig returned = JSON.parseObject((String) view.getReturnData(), StatisticsConfig.class);
        assertEquals(BILL, returned.getTargetBillType());
        assertEquals(StatisticsConfig.DimFieldType.ENTRY, returned.getDimFieldType());
        assertEquals("entry.material", returned.getDimPropName());
        // The rows come back in entry order, so index 0 is the SUM row and index 1 is the COUNT
        // row.
        List<StatisticsConfig.DataProcessConfig> rows = returned.getProcessConfigList();
        assertEquals(2, rows.size());
        assertEquals(StatisticsConfig.MethodType.SUM, rows.get(0).getMethod());
        assertEquals("entry.qty", rows.get(0).getPropName());
        assertEquals(StatisticsConfig.MethodType.COUNT, rows.get(1).getMethod());
    }

    @Test
    void billFlowReturnsItsBillRowsWithDateAndShownFieldsAndTheDeadline() {
        bill(TARGET, "billno:text", "auditdate:date");
        // Every row of the bill-flow entry names a bill type and holds its date field, its shown
        // fields and their display names.
        declare(new MainEntityType("idi_billflow_config"), "entryentity.billtypenumber:basedata=bos_entityobject",
            "entryentity.propdisplayname:text", "entryentity.propname:text", "entryentity.showtotalcolumn:text",
            "entryentity.propertyname1:text", "entryentity.propertyname2:text", "entryentity.propertyname3:text",
            "entryentity.propertyname4:text", "billtypenumberofdeadline:combo", "datefieldofdeadline:combo");
        declare(new MainEntityType("idi_fieldlist"), "entryentity.propdisplayname:text", "entryentity.propname:text");
        FormView view = view("idi_billflow_config", new IDIBillFlowFormPlugin(), "entitynumber", BILL, "billName",
            "cfg bill");
        view.open();
        IDataModel model = view.getModel();
        view.invokeOperation("newentry", "newentry", "entryentity");
        view.invokeOperation("newentry", "newentry", "entryentity");
        model.setEntryCurrentRowIndex("entryentity", 0);
        model.setValue("billtypenumber", TARGET, 0);
        // Row 0 has a bill type but no date field yet, so confirm is expected to fail with an
        // error notice.
        view.click("buttonconfirm");
        assertEquals("error", view.getNotices().get(0).type());

        view.click("propdisplayname");
        // The date picker is given the current row's bill type, not the dialog's source bill.
        assertEquals(TARGET, view.getShownForms().get(0).getCustomParam("entitynumber"));
        view.closeChild("close_date_field", new String[][] {{"auditdate", "audit date"}});
        view.click("propdisplayname");
        FormView picker = view.openChild(lastShown(view), new IDIFieldListFormPlugin());
        // Reopened after auditdate was picked, the picker is expected to show one preselected row,
        // at index 0.
        assertArrayEquals(new int[] {0}, ((EntryGrid) picker.getControl("entryentity")).getSelectRows());
        model.setEntryCurrentRowIndex("entryentity", 1);
        model.setValue("billtypenumber", BILL, 1);
        view.click("propdisplayname");
        view.closeChild("close_date_field", new String[][] {{"bizdate", "biz date"}});
        view.click("showtotalcolumn");
        // The total-column picker for row 1 is expected to receive that row's chosen date field as
        // limitfields.
        assertEquals("bizdate", lastShown(view).getCustomParam("limitfields"));
        view.closeChild("close_external_column_field",
            new String[][] {{"billno", "billno", "No."}, {"amount", "amount", ""}});
        // The reply rows are field, name and display name; the blank display name of amount falls
        // back to its name, and the parts are joined with "、".
        assertEquals("No.、amount", model.getValue("showtotalcolumn", 1));
        // The deadline bill choices are the rows' bill types in row order, and the date choices
        // are expected to be only the chosen bill's date fields.
        assertEquals(Arrays.asList(TARGET, BILL), comboValues(view, "billtypenumberofdeadline"));
        model.setValue("billtypenumberofdeadline", TARGET);
        assertEquals(Arrays.asList("auditdate"), comboValues(view, "datefieldofdeadline"));
        model.setValue("datefieldofdeadline", "auditdate");
        view.click("buttonconfirm");

        BillFlowConfig returned = JSON.parseObject((String) view.getReturnData(), BillFlowConfig.class);
        assertEquals(TARGET, returned.getBillTypeNumberOfDeadline());
        assertEquals("auditdate", returned.getDateFieldOfDeadline());
        BillFlowConfigDetail own = returned.getDetailList().get(1);
        assertEquals(BILL, own.getBillTypeNumber());
        assertEquals("bizdate", own.getDateFieldName());
        assertEquals(Arrays.asList("billno", "amount"), own.getDisplayFieldList());
        assertEquals(Arrays.asList("No.", "amount"), own.getDisplayFieldNameList());
        // Row 0 keeps the date field picked for it earlier, so editing row 1 did not disturb it.
        assertEquals("auditdate", returned.getDetailList().get(0).getDateFieldName());
    }

    @Test
    void futureRestoresTheTimelineAndReturnsItWithTheChosenTarget() {
        bill(TARGET, "billno:text", "auditdate:date");
        declare(new MainEntityType("idi_future_config"), "rowfieldleft:combo", "rowfieldright:combo",
            "hover_combo:combo", "target:basedata=bos_entityobject");
        // The saved timeline has a date field on the left and an entry field on the right, plus a
        // remark that the returned config is expected to drop.
        TimeLine saved = new TimeLine();
        saved.setRowFields(Arrays.asList("bizdate", "entry.qty"));
        saved.setRemark("billno");
        FormView view = view("idi_future_config", new IDIFutureFormPlugin(), "entitynumber", BILL, "detailConfig",
            JSON.toJSONString(saved));
        view.open();
        IDataModel model = view.getModel();
        assertEquals(Arrays.asList("bizdate"), comboValues(view, "rowfieldleft"));
        assertTrue(comboValues(view, "rowfieldright").contains("entry.qty"));
        assertEquals("bizdate", model.getValue("rowfieldleft"));
        assertEquals("entry.qty", model.getValue("rowfieldright"));

        // Changing the target reloads the left choices from TARGET, whose only date field is
        // auditdate, and clears the left value.
        model.setValue("target", TARGET);
        assertEquals(Arrays.asList("auditdate"), comboValues(view, "rowfieldleft"));
        assertNull(model.getValue("rowfieldleft"));
        model.setValue("rowfieldleft", "auditdate");
        view.click("btn_ok");
        // Until the right field is chosen again for the new target, OK is expected to post an
        // error notice.
        assertEquals("error", view.getNotices().get(0).type());
        model.setValue("rowfieldright", "billno");
        view.click("btn_ok");

        // The returned JSON wraps the chosen target as billType and the timeline as config.
        JSONObject returned = JSON.parseObject((String) view.getReturnData());
        assertEquals(TARGET, returned.getString("billType"));
        TimeLine line = returned.getObject("config", TimeLine.class);
        assertEquals(Arrays.asList("auditdate", "billno"), line.getRowFields());
        assertNull(line.getRemark());
    }

    /**
     * Sets the values as name and value pairs and saves the row, for example saved("pa_dimension",
     * "number", "customer") sets number to customer; an odd count of values runs past the array
     * end on the last name.
     */
    private static DynamicObject saved(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    @Test
    void fasindexPicksDimensionsOfTheIndexAndTakesAFieldAComboAndABasedataValue() {
        declare(new MainEntityType("idi_fasindex_config"), "org:org", "fasindex:basedata=pa_fasindex",
            "showdimension:mulbasedata=pa_dimension", "showtype:combo", "valuetype:text", "numericalunit:combo",
            "currency:text", "fasindexunit:text", "entryentity.dimension:basedata=pa_dimension",
            "entryentity.sourcefieldtxt:text", "entryentity.sourcefield:text", "entryentity.fixvaluetxt:text",
            "entryentity.fixvalue:text");
        declare(new MainEntityType("idi_dimensionvalue"), "text:text", "date:date", "combo:combo");
        // The dimension type codes are used as given; customer, region and channel are filled
        // through a field, a list pick and a combo respectively later in the test.
        DynamicObject customer = saved("pa_dimension", "number", "customer", "dimensiontype", "3");
        DynamicObject region = saved("pa_dimension", "number", "region", "dimensiontype", "1", "dimensionsource",
            saved("bos_entityobject", "number", "bd_admindivision"));
        DynamicObject east = saved("bd_admindivision", "name", "East");
        DynamicObject channel = saved("pa_dimension", "number", "channel", "dimensiontype", "6");
        // Channel receives one enum entry after its first save and is saved again, so the value
        // form can offer ON with the title Online.
        DynamicObject online = channel.getDynamicObjectCollection("entryentityenums").addNew();
        online.set("title", "Online");
        online.set("value", "ON");
        SaveServiceHelper.save(new DynamicObject[] {channel});
        // The index has precision 2 and a unit record named CNY; both are expected to be copied
        // into the dialog and the returned config.
        DynamicObject index = saved("pa_fasindex", "number", "sales", "precision", 2, "unitcategory", "1", "unit",
            saved("bd_currency", "name", "CNY"));
        index.getDynamicObjectCollection("dimensionentry").addNew().set("dimension", customer);
        index.getDynamicObjectCollection("dimensionentry").addNew().set("dimension", channel);
        index.getDynamicObjectCollection("dimensionentry").addNew().set("dimension", region);
        SaveServiceHelper.save(new DynamicObject[] {index});

        FormView view = view("idi_fasindex_config", new IDIFasindexFormPlugin(), "entitynumber", BILL);
        view.open();
        IDataModel model = view.getModel();
        BasedataEdit dimensions = view.getControl("showdimension");
        // Before an index is chosen, the dimension picker is expected to be cancelled, since there
        // are no dimensions to offer.
        assertTrue(dimensions.beforeF7Select().isCancel());
        model.setValue("fasindex", index.getPkValue());
        assertEquals("CNY", model.getValue("currency"));
        BeforeF7SelectEvent f7 = dimensions.beforeF7Select();
        assertFalse(f7.isCancel());
        // Once the index is set, the picker is limited to the index's three dimension ids, in the
        // order of its dimension entry.
        assertEquals(Arrays.asList(customer.getPkValue(), channel.getPkValue(), region.getPkValue()),
            f7.getCustomQFilters().get(0).getValue());
        model.setValue("showdimension",
            new Object[] {customer.getPkValue(), channel.getPkValue(), region.getPkValue()});
        // One entry row is expected for each selected dimension; their order is not assumed, so
        // each row's index is looked up by its dimension id.
        assertEquals(3, model.getEntryRowCount("entryentity"));
        List<Object> rowDimensions = Arrays.asList(0, 1, 2).stream()
            .map(i -> model.getEntryRowEntity("entryentity", i).get("dimension_id")).collect(Collectors.toList());
        int customerRow = rowDimensions.indexOf(customer.getPkValue());
        int channelRow = rowDimensions.indexOf(channel.getPkValue());
        int regionRow = rowDimensions.indexOf(region.getPkValue());

        model.setEntryCurrentRowIndex("entryentity", customerRow);
        view.click("sourcefieldtxt");
        Map<String, String> offered = view.getShownForms().get(0).getCustomParam("param_available_field");
        // The offered fields are exactly the source bill's two text fields, billno and
        // entry.material.
        assertEquals(new HashSet<>(Arrays.asList("billno", "entry.material")), offered.keySet());
        view.closeChild("setdimensionfield", Collections.singletonMap("billno", "billno"));
        model.setEntryCurrentRowIndex("entryentity", channelRow);
        view.click("fixvaluetxt");
        // The value form is the second shown form, after the field picker, and is opened as a
        // child so that its own plugin runs.
        FormView valueForm = view.openChild(view.getShownForms().get(1), new IDIDimensionValueFormPlugin());
        assertEquals(Arrays.asList("ON"), comboValues(valueForm, "combo"));
        valueForm.getModel().setValue("combo", "ON");
        valueForm.click("btnok");
        // OK on the value form is expected to write the enum title into the row's display text.
        assertEquals("Online", model.getValue("fixvaluetxt", channelRow));
        // a base-data dimension's value is picked in the list of its source entity
        model.setEntryCurrentRowIndex("entryentity", regionRow);
        view.click("fixvaluetxt");
        assertEquals("bd_admindivision", ((ListShowParameter) lastShown(view)).getBillFormId());
        ListSelectedRow picked = new ListSelectedRow(east.getPkValue());
        picked.setName(east.getString("name"));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(picked);
        view.closeChild("setdimensionValue", rows);
        assertEquals("East", model.getValue("fixvaluetxt", regionRow));
        // The row keeps the picked record's primary key as a string in fixvalue, beside its name
        // in fixvaluetxt.
        assertEquals(String.valueOf(east.getPkValue()), model.getValue("fixvalue", regionRow));
        view.click("btnok");

        FasindexConfig returned = JSON.parseObject((String) view.getReturnData(), FasindexConfig.class);
        assertEquals(index.getPkValue(), returned.getFasindexId());
        assertEquals(2, returned.getPrecision());
        // The returned dimension values follow the entry row order, so the row indices found above
        // also index this list.
        FasindexConfig.DimensionValue byField = returned.getDimensionValueList().get(customerRow);
        assertEquals("billno", byField.getProperty());
        assertFalse(byField.isFix());
        FasindexConfig.DimensionValue fixed = returned.getDimensionValueList().get(channelRow);
        assertEquals("ON", fixed.getFixValue());
        assertTrue(fixed.isFix());
    }

    @Test
    void generalLedgerFiltersViewsByTheDimensionAndReturnsTheLedgerQuery() {
        // The ledger source bill has an org field, a customer base-data field and an entry
        // decimal.
        bill(GL_BILL, "billno:text", "company:org", "customer:basedata=bd_customer", "entry.qty:decimal");
        declare(new MainEntityType("idi_general_ledger_config"), "org:combo", "srcfield:combo",
            "booktype:basedata=bd_accountbookstype", "account:basedata=bd_accountview",
            "accountview:mulbasedata=bd_accountview", "asstacttype:basedata=bd_asstacttype", "startcondition:text",
            "startcondition_json:text");
        DynamicObject bookType = saved("bd_accountbookstype", "number", "main");
        DynamicObject customerDimension = saved("bd_asstacttype", "number", "customer", "flexfield", "f0001");
        DynamicObject receivable = saved("bd_accountview", "number", "1122");
        FormView view = new FormView(FormTestData.detailShown(GL_BILL, AnalysisMode.SCORE.getType(),
            "general_ledger", null), new IDIGeneralLegalPlugin());
        view.open();
        IDataModel model = view.getModel();
        List<String> fields = comboValues(view, "srcfield");
        assertTrue(fields.containsAll(Arrays.asList("billno", "company", "customer")));
        // No field is expected to appear twice among the source fields, and the org combo is
        // expected not to offer the entry field.
        assertEquals(new HashSet<>(fields).size(), fields.size());
        assertFalse(comboValues(view, "org").contains("entry.qty"));
        BasedataEdit views = view.getControl("accountview");
        // Account views can be picked only after an auxiliary type is chosen, because the picker
        // filter is built from its flexfield.
        assertTrue(views.beforeF7Select().isCancel());
        model.setValue("asstacttype", customerDimension.getPkValue());
        BeforeF7SelectEvent f7 = views.beforeF7Select();
        QFilter filter = ((ListShowParameter) f7.getFormShowParameter()).getListFilterParameter().getFilter();
        assertTrue(filter.toString().startsWith("checkitementry.asstactitem.flexfield"));
        // The filter is expected to compare the account's check item flexfield with f0001, the
        // flexfield of the chosen type.
        assertEquals("f0001", filter.getValue());
        model.setValue("account", receivable.getPkValue());
        model.setValue("accountview", new Object[] {receivable.getPkValue()});
        // Changing the account views is expected to clear the single account, so it is set again
        // afterwards.
        assertNull(model.getValue("account"));
        model.setValue("account", receivable.getPkValue());
        model.setValue("booktype", bookType.getPkValue());
        model.setValue("org", "company");
        model.setValue("srcfield", "customer");
        view.click("startcondition");
        assertEquals(GL_BILL, view.getShownForms().get(0).getCustomParam("entitynumber"));
        // The start-condition editor is expected to receive GL_BILL, and its reply's description
        // is shown in the field.
        view.closeChild("setStartCondition", condition("billno", "ISNOTNULL", "numbered bills"));
        assertEquals("numbered bills", model.getValue("startcondition"));
        view.click("btn_ok");

        GeneralLedger returned = JSON.parseObject((String) view.getReturnData(), GeneralLedger.class);
        assertEquals(bookType.getPkValue(), returned.getBookTypeId());
        assertEquals(Arrays.asList(receivable.getPkValue()), returned.getAccountViewIds());
        assertEquals("company", returned.getOrgField());
        assertEquals("customer", returned.getFieldNumber());
        assertEquals(customerDimension.getPkValue(), returned.getAsstactTypeId());
        // Along with the type id, the returned config is expected to carry the type's flexfield.
        assertEquals("f0001", returned.getAsstactTypeFlexField());
        assertEquals("billno", returned.getStartCondition().getFilterCondition().getFilterRow().get(0).getFieldName());

        // reopened on the config it returned, OK keeps the account
        FormView reopened = new FormView(FormTestData.detailShown(GL_BILL, AnalysisMode.SCORE.getType(),
            "general_ledger", (String) view.getReturnData()), new IDIGeneralLegalPlugin());
        reopened.open();
        // With no edits on the reopened dialog, the account id must come back from the restored
        // config.
        reopened.click("btn_ok");
        assertEquals(receivable.getPkValue(),
            JSON.parseObject((String) reopened.getReturnData(), GeneralLedger.class).getAccountId());
    }

    @Test
    void budgetOffersNumberFieldsRestoresItsConfigAndNeedsTheAmountField() {
        declare(new MainEntityType("idi_budget_config"), "amountfield:combo", "detectedtext:text",
            "detectedicon:text", "notdetectedtext:text", "notdetectedicon:text");
        BudgetConfig saved = new BudgetConfig();
        saved.setAmountField("entry.qty");
        saved.setDetectedText("within budget");
        // With onlyheadfield set to false, entry fields are also offered, so the saved entry.qty
        // can be restored.
        FormView view = view("idi_budget_config", new IDIBudgetFormPlugin(), "entitynumber", BILL, "onlyheadfield",
            "false", "detailConfig", JSON.toJSONString(saved));
        view.open();
        IDataModel model = view.getModel();
        // Only the decimal fields amount and entry.qty are expected to be offered.
        assertEquals(Arrays.asList("amount", "entry.qty"), comboValues(view, "amountfield"));
        assertEquals("entry.qty", model.getValue("amountfield"));
        model.setValue("amountfield", null);
        // With the amount field cleared, OK is expected to return nothing.
        view.click("btnok");
        assertNull(view.getReturnData());
        model.setValue("amountfield", "amount");
        view.click("btnok");

        BudgetConfig returned = JSON.parseObject((String) view.getReturnData(), BudgetConfig.class);
        assertEquals("amount", returned.getAmountField());
        // The detected text from the saved config is expected to pass through unchanged.
        assertEquals("within budget", returned.getDetectedText());
    }
}
