package kd.data.idi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.AmountProp;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.Area;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.DeductionGradeConfig.DeductionGradeItem;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillConfig;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Relation;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.SchemaExecutor;

/**
 * What the tests put into the stand-in's store as the host would hold it: bill types, bills, link
 * records, parameters, API settings, and schemas as the schema form builds them; a schema run as
 * the services run it behind the licence check; and the texts its results show.
 */
public final class TestBills {

    private TestBills() {
    }

    /**
     * Declares a type from "name:kind" fields, kind one of text, large, decimal, date, combo, bool,
     * int, org, basedata=entity, mulbasedata=entity or amount=currencyField (an amount controlled by
     * that currency field); "entry.field:kind" puts the field in an entry, "entry.sub.field:kind" in
     * a sub-entry of it.
     */
    public static MainEntityType declare(String entity, String... fields) {
        return declare(new MainEntityType(entity), fields);
    }

    /** Declares a bill type (as {@link #declare}) whose bill-number field is billNo. */
    public static BillEntityType declareBill(String entity, String billNo, String... fields) {
        BillEntityType type = new BillEntityType(entity);
        type.setBillNo(billNo);
        return declare(type, fields);
    }

    public static <T extends MainEntityType> T declare(T type, String... fields) {
        // The display name is just the entity name.
        type.setDisplayName(new LocaleString(type.getName()));
        for (String field : fields) {
            // Every field must carry ":kind"; without it pathAndKind[1] throws.
            String[] pathAndKind = field.split(":");
            String[] path = pathAndKind[0].split("\\.");
            DynamicObjectType owner = type;
            // Every path part but the last is an entry: the first level becomes an EntryType,
            // deeper levels SubEntryTypes. An existing entry is reused, so "items.qty:decimal" and
            // "items.price:decimal" share "items".
            for (int i = 0; i < path.length - 1; i++) {
                DynamicProperty entry = owner.getProperty(path[i]);
                if (entry == null) {
                    DynamicObjectType rowType = i == 0 ? new EntryType(path[i]) : new SubEntryType(path[i]);
                    entry = new EntryProp(path[i], rowType);
                    owner.addProperty(entry);
                }
                // A property already declared under an entry's name must be an entry, or this cast
                // throws.
                owner = ((EntryProp) entry).getDynamicCollectionItemPropertyType();
            }
            owner.addProperty(field(path[path.length - 1], pathAndKind[1]));
        }
        // The type is registered only after every field has been added.
        EntityMetadataCache.register(type);
        return type;
    }

    private static DynamicProperty field(String name, String kind) {
        DynamicProperty prop;
        // The "kind=target" kinds are matched by prefix. "text" and any unknown kind fall through
        // to TextProp.
        if (kind.startsWith("basedata=")) {
            BasedataProp basedata = new BasedataProp();
            basedata.setBaseEntityId(kind.substring("basedata=".length()));
            prop = basedata;
        } else if (kind.startsWith("amount=")) {
            AmountProp amount = new AmountProp();
            amount.setControlPropName(kind.substring("amount=".length()));
            prop = amount;
        } else if ("decimal".equals(kind)) {
            prop = new DecimalProp();
        } else if ("date".equals(kind)) {
            prop = new DateTimeProp();
        } else if ("combo".equals(kind)) {
            prop = new ComboProp();
        } else if ("large".equals(kind)) {
            prop = new LargeTextProp();
        } else if ("bool".equals(kind) || "int".equals(kind)) {
            // bool and int are plain fields typed Boolean and Integer, with defaults false and 0.
            prop = new FieldProp();
            prop.setPropertyType("bool".equals(kind) ? Boolean.class : Integer.class);
            prop.setDefaultValue("bool".equals(kind) ? (Object) Boolean.FALSE : (Object) 0);
        } else if (kind.startsWith("mulbasedata=")) {
            MulBasedataProp basedata = new MulBasedataProp();
            basedata.setBaseEntityId(kind.substring("mulbasedata=".length()));
            prop = basedata;
        } else if ("org".equals(kind)) {
            OrgProp org = new OrgProp();
            // Org fields always refer to bos_org.
            org.setBaseEntityId("bos_org");
            prop = org;
        } else {
            prop = new TextProp();
        }
        prop.setName(name);
        prop.setDisplayName(new LocaleString(name));
        return prop;
    }

    /** A new row of the entity, not yet saved. */
    public static DynamicObject create(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /** Saves the rows (ids are given to new ones) and returns the first row's id. */
    public static Long save(DynamicObject... rows) {
        SaveServiceHelper.save(rows);
        // At least one row is required. Only the first row's id is returned, and it is cast to
        // Long.
        return (Long) rows[0].getPkValue();
    }

    /** A BOTP link record: the target bill was pushed down from the source bill. */
    public static void link(String sourceEntity, Long sourceId, String targetEntity, Long targetId) {
        DynamicObject link = create("botp_billtracker");
        link.set("sbillentity", sourceEntity);
        link.set("sbillid", sourceId);
        link.set("tbillentity", targetEntity);
        link.set("tbillid", targetId);
        save(link);
    }

    /** The parameter (idi_param_config) set to the value, its cached value dropped. */
    public static void param(String key, String value) {
        // Deleting first leaves the key with exactly one row. The cache is dropped after the save,
        // so the next read sees the new value.
        DeleteServiceHelper.delete("idi_param_config", new QFilter[] {new QFilter("param_key", "=", key)});
        DynamicObject row = create("idi_param_config");
        row.set("param_key", key);
        row.set("param_val", value);
        save(row);
        CacheManager.del("param", key);
    }

    /** An API config row (idi_api_config, enabled, POST) with its parameters as name and value pairs. */
    public static void apiConfig(String number, String url, String clientId, String secret, String... params) {
        DynamicObject api = create("idi_api_config");
        api.set("number", number);
        api.set("url", url);
        api.set("clientid", clientId);
        api.set("clientsecret", secret);
        api.set("httpmethod", "POST");
        // The config is always enabled ("1") and uses POST.
        api.set("enable", "1");
        // Params go in pairs: the even index becomes paramname and the next one paramtype. ("a",
        // "string", "b", "int") gives two rows. An odd count throws on the last name.
        for (int i = 0; i < params.length; i += 2) {
            DynamicObject row = api.getDynamicObjectCollection("paramentryentity").addNew();
            row.set("paramname", params[i]);
            row.set("paramtype", params[i + 1]);
        }
        save(api);
    }

    /** The integration platform holds these API scripts. */
    public static void iscScripts(String... numbers) {
        for (String number : numbers) {
            DynamicObject script = create("isc_apic_script");
            script.set("number", number);
            save(script);
        }
    }

    public static IDICondition condition(String script) {
        IDICondition condition = new IDICondition();
        condition.setScript(script);
        return condition;
    }

    /** A condition of one filter row as the condition editors save it; the value (a field for FIELDEQUAL) if any. */
    public static IDICondition filter(String field, String compareType, String value) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType(compareType);
        if (value != null) {
            // The value goes into a mutable one-element list. A null value leaves the row without
            // one, for compare types that take no value.
            row.setValue(new ArrayList<>(Collections.singletonList(new FilterValue(value))));
        }
        FilterCondition filter = new FilterCondition();
        filter.addFilterRow(row);
        IDICondition condition = new IDICondition();
        condition.setFilterCondition(filter);
        return condition;
    }

    /** A rule as the rule dialog saves it: its script, the percent it deducts and the status shown. */
    public static DecisionRule rule(String name, String script, int percent, String status) {
        DecisionRule rule = new DecisionRule();
        rule.setName(name);
        // A null script gives a rule with no condition.
        rule.setRule(script == null ? null : condition(script));
        rule.setPercent(percent);
        // The same percent is set as both the rule's percent and its deduction grade percent.
        rule.setDeductionGradePercent(percent);
        rule.setDecisionStatus(status);
        return rule;
    }

    /** A deduction item as the rule dialog saves it: the percent deducted, and whether its result counts as passed. */
    public static DeductionGradeConfig deduction(DeductionGradeItem item, int percent, boolean pass) {
        DeductionGradeConfig config = new DeductionGradeConfig();
        config.setItem(item);
        config.setPercent(percent);
        config.setPass(pass);
        return config;
    }

    public static Decision decision(String name, String matchType, int mark) {
        Decision decision = new Decision();
        // The name is also used as the pk.
        decision.setPk(name);
        decision.setName(name);
        decision.setMatchType(matchType);
        decision.setMark(mark);
        return decision;
    }

    /** A linked-bill decision checking the content of the related bills (the bill itself for SELF) by the rules. */
    public static Decision linkup(String name, int mark, Relation relation, DecisionRule... rules) {
        Decision decision = decision(name, MatchType.LINKUP_BILL.getType(), mark);
        LinkUpBillConfig config = new LinkUpBillConfig();
        config.setCheckType(LinkUpBillConfig.CheckType.CheckBillContent);
        config.setRelation(relation);
        decision.setLinkUpBillConfig(config);
        // The rules are copied into a mutable list.
        decision.setRules(new ArrayList<>(Arrays.asList(rules)));
        return decision;
    }

    /** A scored schema with one area holding the decisions. */
    public static Schema schema(Decision... decisions) {
        Area area = new Area();
        // The area pk, title, schema number and name are fixed. singletonList makes the area list
        // unmodifiable.
        area.setPk("area");
        area.setTitle("area");
        area.setDecision(new ArrayList<>(Arrays.asList(decisions)));
        Schema schema = new Schema();
        schema.setNumber("S-TEST");
        schema.setName("test schema");
        schema.setAnalysisMode(AnalysisMode.SCORE.getType());
        schema.setArea(Collections.singletonList(area));
        return schema;
    }

    /** The schema run on the stored bill, as the services run it behind the licence check. */
    public static SchemaResult run(Schema schema, String entity, Long billId) {
        return new SchemaExecutor().execute(schema, entity, billId, null);
    }

    /** The result of the decision run alone in a schema on the stored bill. */
    public static DecisionResult runOne(Decision decision, String entity, Long billId) {
        // Taking the first area and first decision works because schema builds exactly one area
        // holding only this decision.
        return run(schema(decision), entity, billId).getAreaResults().get(0).getDecisionResults().get(0);
    }

    /** The texts of a row of hover contents. */
    public static List<String> texts(List<HoverContent> row) {
        // One text per hover content, in the row's order.
        return row.stream().map(HoverContent::getContent).collect(Collectors.toList());
    }

    /** The texts of hover content rows, row by row. */
    public static List<List<String>> textRows(List<List<HoverContent>> rows) {
        return rows.stream().map(TestBills::texts).collect(Collectors.toList());
    }
}
