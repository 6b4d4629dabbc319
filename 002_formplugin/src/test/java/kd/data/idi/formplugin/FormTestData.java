package kd.data.idi.formplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.Schema;
import kd.data.idi.util.IDIJSONUtils;

/**
 * What the form tests put into the stand-in as the host would hold it: declared entity types (the
 * source bills and the forms' own entities) and their rows in bos_entityobject.
 */
final class FormTestData {

    private FormTestData() {
    }

    /**
     * Declares a type from "name:kind" fields, kind one of text, large, decimal, date, combo, bool,
     * int, org, basedata=entity or mulbasedata=entity; "entry.field:kind" puts the field in an
     * entry, "entry.sub.field:kind" in a sub-entry of it. A bill type is also listed in
     * bos_entityobject.
     */
    static MainEntityType declare(MainEntityType type, String... fields) {
        type.setDisplayName(new LocaleString(type.getName()));
        for (String field : fields) {
            String[] pathAndKind = field.split(":");
            String[] path = pathAndKind[0].split("\\.");
            DynamicObjectType owner = type;
            for (int i = 0; i < path.length - 1; i++) {
                DynamicProperty entry = owner.getProperty(path[i]);
                if (entry == null) {
                    DynamicObjectType rowType = i == 0 ? new EntryType(path[i]) : new SubEntryType(path[i]);
                    entry = new EntryProp(path[i], rowType);
                    owner.addProperty(entry);
                }
                owner = ((EntryProp) entry).getDynamicCollectionItemPropertyType();
            }
            owner.addProperty(field(path[path.length - 1], pathAndKind[1]));
        }
        EntityMetadataCache.register(type);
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
        return (BillEntityType) declare(new BillEntityType(entity), fields);
    }

    private static DynamicProperty field(String name, String kind) {
        DynamicProperty prop;
        if (kind.startsWith("basedata=")) {
            BasedataProp basedata = new BasedataProp();
            basedata.setBaseEntityId(kind.substring("basedata=".length()));
            prop = basedata;
        } else if ("decimal".equals(kind)) {
            prop = new DecimalProp();
        } else if ("date".equals(kind)) {
            prop = new DateTimeProp();
        } else if ("combo".equals(kind)) {
            prop = new ComboProp();
        } else if ("large".equals(kind)) {
            prop = new LargeTextProp();
        } else if ("bool".equals(kind) || "int".equals(kind)) {
            prop = new FieldProp();
            prop.setPropertyType("bool".equals(kind) ? Boolean.class : Integer.class);
            prop.setDefaultValue("bool".equals(kind) ? (Object) Boolean.FALSE : (Object) 0);
        } else if (kind.startsWith("mulbasedata=")) {
            MulBasedataProp basedata = new MulBasedataProp();
            basedata.setBaseEntityId(kind.substring("mulbasedata=".length()));
            prop = basedata;
        } else if ("org".equals(kind)) {
            OrgProp org = new OrgProp();
            org.setBaseEntityId("bos_org");
            prop = org;
        } else {
            prop = new TextProp();
        }
        prop.setName(name);
        prop.setDisplayName(new LocaleString(name));
        return prop;
    }

    /** The schema entity as the list, the config form and the export read it. */
    static MainEntityType declareSchema() {
        return declare(new MainEntityType("idi_schema"), "number:text", "name:text", "enable:text",
            "sourceentitynumber:basedata=bos_entityobject", "desc:text", "analysis_mode:text", "rule:large",
            "rule_tag:text");
    }

    /** A stored idi_schema row of the source bill type holding the schema. */
    static DynamicObject saveSchema(String number, String name, String enable, String source, Schema schema) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("idi_schema");
        row.set("number", number);
        row.set("name", name);
        row.set("enable", enable);
        row.set("analysis_mode", schema.getAnalysisMode());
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
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return new FormView(parameter, plugin);
    }

    /** The form the view showed last. */
    static FormShowParameter lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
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
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType(compareType);
        FilterCondition filter = new FilterCondition();
        filter.addFilterRow(row);
        IDICondition condition = new IDICondition();
        condition.setFilterCondition(filter);
        condition.setDescription(new LocaleString(description));
        return JSON.toJSONString(condition);
    }
}
