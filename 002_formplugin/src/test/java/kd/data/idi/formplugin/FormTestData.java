package kd.data.idi.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.data.idi.TestBills;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.Schema;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.util.IDIDisclaimerUtil;
import kd.data.idi.util.IDIJSONUtils;

/**
 * What the form tests put into the stand-in as the host would hold it: declared entity types (the
 * source bills and the forms' own entities) and their rows in bos_entityobject.
 */
final class FormTestData {

    /**
     * Static helpers only.
     */
    private FormTestData() {
    }

    /** Declares a type as TestBills does; a bill type is also listed in bos_entityobject. */
    static MainEntityType declare(MainEntityType type, String... fields) {
        // A bill type is also stored in bos_entityobject with id, number and name all set to the
        // type name. This lets basedata fields such as sourceentitynumber and match_bill load it
        // by that name.
        TestBills.declare(type, fields);
        if (type instanceof BillEntityType) {
            DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            entity.set("id", type.getName());
            entity.set("number", type.getName());
            OrmLocaleValue name = new OrmLocaleValue();
            name.setLocaleValue(type.getName());
            entity.set("name", name);
            SaveServiceHelper.save(new DynamicObject[] {entity});
        }
        return type;
    }

    static BillEntityType bill(String entity, String... fields) {
        // The cast holds because declare returns the type it was given.
        return (BillEntityType) declare(new BillEntityType(entity), fields);
    }

    /** The schema entity as the list, the config form and the export read it, and the config form's own. */
    static MainEntityType declareSchema() {
        // Prefix for the check-item entry, whose rows belong to the category selected in c_panel.
        String d = "d_panel.";
        declare(new MainEntityType("idi_schema_config"), "number:text", "name:text", "bill_id:text",
            "sourceentitynumber:basedata=bos_entityobject", "enable:text", "desc:text", "analysis_mode:combo",
            "gradeconfig:text", "gradeconfigjson:text", "start_condition:text", "start_condition_json:text",
            "d_selected_category:text", "c_panel.c_id:text", "c_panel.c_name:text", "c_panel.c_decision_json:text",
            d + "d_id:text", d + "d_name:text", d + "decisionremark:decimal", d + "is_enable:text",
            d + "match_bill:basedata=bos_entityobject", d + "match_type:combo", d + "detailconfig:text",
            d + "detailconfig_json:text", d + "frontendconfig:text", d + "isshow_switch:text",
            d + "d_start_condition:text", d + "linkupbillconfig_json:text", d + "controltype:combo");
        // rule_tag holds the whole schema as JSON, as saveSchema writes it.
        return declare(new MainEntityType("idi_schema"), "number:text", "name:text", "enable:text",
            "sourceentitynumber:basedata=bos_entityobject", "desc:text", "analysis_mode:text", "rule:large",
            "rule_tag:text");
    }

    /** The schema config form as the list opens it: refused by the licence, then loaded and bound behind it. */
    static FormView openSchema(Object... params) {
        // Opening must fail here because the licence refuses. The host's later events are then run
        // by hand in its order: create, before bind, after bind.
        IDISchemaFormPlugin plugin = new IDISchemaFormPlugin();
        FormView view = view("idi_schema_config", plugin, params);
        if (view.open()) {
            throw new IllegalStateException("the licence let the schema form open");
        }
        EventObject e = new EventObject(view);
        plugin.afterCreateNewData(e);
        plugin.beforeBindData(e);
        plugin.afterBindData(e);
        return view;
    }

    /** A new schema on the bill in the analysis mode with one check item of the type, whose detail form it shows. */
    static FormShowParameter detailShown(String bill, String analysisMode, String matchType, String detailConfig) {
        declareSchema();
        FormView view = openSchema();
        // Mode and source are set before the category is added. The category row is selected
        // before newentry, because d_panel rows belong to the selected category.
        view.getModel().setValue("analysis_mode", analysisMode);
        view.getModel().setValue("sourceentitynumber", bill);
        view.itemClick("bar_c", "c_btnadd");
        ((EntryGrid) view.getControl("c_panel")).userSelectRows(0);
        view.invokeOperation("newentry", "newentry", "d_panel");
        view.getModel().setValue("match_type", matchType, 0);
        view.getModel().setValue("detailconfig_json", detailConfig, 0);
        view.click("detailconfig");
        // The detail form is the last one shown after the click.
        return lastShown(view);
    }

    /** A stored idi_schema row of the source bill type holding the schema. */
    static DynamicObject saveSchema(String number, String name, String enable, String source, Schema schema) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("idi_schema");
        row.set("number", number);
        row.set("name", name);
        row.set("enable", enable);
        row.set("analysis_mode", schema.getAnalysisMode());
        // This loads only for a type declared through bill, which is the only kind stored in
        // bos_entityobject.
        row.set("sourceentitynumber", BusinessDataServiceHelper.loadSingle(source, "bos_entityobject"));
        row.set("rule_tag", IDIJSONUtils.toJsonString(schema));
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    /** The current user holds these permission items on the entity in every app. */
    static void grant(String entity, String... permItems) {
        long user = RequestContext.get().getCurrUserId();
        Arrays.stream(permItems).forEach(item -> PermissionServiceHelper.grant(user, null, entity, item));
    }

    /** The form as the host opens it with these custom params ("key", value, ...), not yet opened. */
    static FormView view(String formId, AbstractFormPlugin plugin, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Params come as key and value pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String key throws ClassCastException.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        // The view is not opened, so callers can declare controls before open.
        return new FormView(parameter, plugin);
    }

    /** The form the view showed last. */
    static FormShowParameter lastShown(FormView view) {
        // Throws if the view showed no form.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    /** The message the view showed last. */
    static String lastNotice(FormView view) {
        // Throws if the view showed no message.
        return view.getNotices().get(view.getNotices().size() - 1).message();
    }

    /** The user selects these rows of the list. */
    static void select(ListView view, Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Arrays.stream(pks).forEach(pk -> rows.add(new ListSelectedRow(pk)));
        ((BillList) view.getControl("billlistap")).setSelectedRows(rows);
    }

    /** The values of the items the plug-in put into the drop-down. */
    static List<String> comboValues(FormView view, String key) {
        return ((ComboEdit) view.getControl(key)).getComboItems().stream().map(i -> i.getValue())
            .collect(Collectors.toList());
    }

    /** A condition as the condition editor returns it: one filter row and its description. */
    static String condition(String field, String compareType, String description) {
        IDICondition condition = TestBills.filter(field, compareType, null);
        condition.setDescription(new LocaleString(description));
        return JSON.toJSONString(condition);
    }

    /** The disclaimer not accepted (nor refused): its parameter and its cached value dropped. */
    static void forgetDisclaimer() {
        // Both the stored parameter and its cached value are dropped, so neither answers a later
        // read.
        DeleteServiceHelper.delete("idi_param_config",
            new QFilter[] {new QFilter("param_key", "=", IDIDisclaimerUtil.PARAM_DISCLAIMER)});
        CacheManager.del("param", IDIDisclaimerUtil.PARAM_DISCLAIMER);
    }
}
