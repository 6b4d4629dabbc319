/*
 * Runs the IDI schema service end to end against a reimbursement bill. main first registers the
 * bill's entity metadata and saves its bos_entityobject row. It then saves one idi_schema row
 * whose rule_tag holds a Schema serialised to JSON, and then saves two bills. This order matters:
 * the schema row looks up that entity row, and new bills need the registered type. Each saved bill
 * is then sent by dispatch to findMatchSchema and to executeSchema, and both answers are printed
 * as text.
 */
package kd.data.idi.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.Area;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillConfig;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Relation;
import kd.data.idi.data.Schema;
import kd.data.idi.util.IDIJSONUtils;

/**
 * Does the host's part and no more: declares a reimbursement bill type, saves two bills and one
 * schema, then calls the schema service through service dispatch and prints what comes back.
 */
public class IDIExample {

    /**
     * The entity number. It serves as the metadata name, the type for creating and loading bills,
     * and the id and number of the bos_entityobject row.
     */
    private static final String BILL = "idi_demo_reimburse";
    /**
     * Prefix that the condition scripts put before a field path, so the amount is written as
     * idi_demo_reimburse_billObj.amount.
     */
    private static final String OBJ = BILL + "_billObj";

    public static void main(String[] args) {
        declareBillType();
        saveSchema();
        // R-001 has amount 1800 with expense rows 1200 and 600. It passes the start condition
        // (1800 > 100) and meets both alarming scripts (1800 > 1000, 1200 > 1000). R-002 has 80,
        // below the start condition's 100.
        DynamicObject large = saveBill("R-001", "1800", "1200", "600");
        DynamicObject small = saveBill("R-002", "80", "80");

        for (DynamicObject bill : Arrays.asList(large, small)) {
            System.out.println("bill " + bill.getString("billno") + ", amount " + bill.getBigDecimal("amount"));
            System.out.println("  findMatchSchema: " + call("findMatchSchema", bill));
            System.out.println("  executeSchema:   " + call("executeSchema", bill));
        }
    }

    /**
     * Passes "data" and "idi" as the first two arguments and the bill as the only argument. The
     * answer is shown through string concatenation, so a null result prints as "null".
     */
    private static Object call(String method, DynamicObject bill) {
        return DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService", method, bill);
    }

    private static void declareBillType() {
        // The type is built in code and put in EntityMetadataCache so that newDynamicObject(BILL)
        // can create bills. expenseentry is an entry collection whose rows carry expenseamount.
        MainEntityType type = new MainEntityType(BILL);
        type.setDisplayName(new LocaleString("报销单"));
        type.addProperty(field(new TextProp(), "billno", "单据编号"));
        type.addProperty(field(new DecimalProp(), "amount", "报销金额"));
        EntryType entry = new EntryType("expenseentry");
        entry.addProperty(field(new DecimalProp(), "expenseamount", "费用金额"));
        type.addProperty(new EntryProp("expenseentry", entry));
        EntityMetadataCache.register(type);

        // saveSchema later loads this row by BILL to fill the schema's sourceentitynumber, so
        // declareBillType must run before it.
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", BILL);
        entity.set("number", BILL);
        entity.set("name", "报销单");
        SaveServiceHelper.save(new DynamicObject[] {entity});
    }

    /**
     * Sets the name and caption on the property and returns the same instance, so it can be handed
     * straight to addProperty.
     */
    private static <T extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty> T field(T prop, String name, String caption) {
        prop.setName(name);
        prop.setDisplayName(new LocaleString(caption));
        return prop;
    }

    /**
     * Each trailing expense string adds one expenseentry row. amount is set on its own and is not
     * summed from those rows. Every string goes through new BigDecimal, so a non-numeric one
     * throws NumberFormatException. After the save, the bill is loaded back by its primary key,
     * and that loaded object is returned.
     */
    private static DynamicObject saveBill(String billno, String amount, String... expenses) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", billno);
        bill.set("amount", new BigDecimal(amount));
        for (String expense : expenses) {
            bill.getDynamicObjectCollection("expenseentry").addNew().set("expenseamount", new BigDecimal(expense));
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), BILL);
    }

    /** The schema as the schema form saves it: its body is the rule_tag JSON. */
    private static void saveSchema() {
        // Two decisions with marks 60 and 40, which add up to 100 for SCORE mode. In each
        // decision, the first rule has a script, a percent (40 here, 50 in d2) and status
        // alarming. The second rule has no script, percent 0 and status green.
        Decision total = selfCheck("d1", "报销金额", 60,
            rule("金额超过1000", OBJ + ".amount > 1000", 40, "alarming"), rule("金额正常", null, 0, "green"));
        Decision expenses = selfCheck("d2", "费用明细", 40,
            rule("存在超过1000的费用", OBJ + ".expenseentry.expenseamount > 1000", 50, "alarming"),
            rule("费用正常", null, 0, "green"));
        Area area = new Area();
        area.setPk("a1");
        area.setTitle("金额检查");
        area.setDecision(new ArrayList<>(Arrays.asList(total, expenses)));
        Schema schema = new Schema();
        schema.setAnalysisMode(AnalysisMode.SCORE.getType());
        schema.setArea(Collections.singletonList(area));
        schema.setStartCondition(condition(OBJ + ".amount > 100"));

        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("idi_schema");
        row.set("number", "IDI-DEMO");
        row.set("name", "报销单检查");
        row.set("enable", "1");
        row.set("rule_tag", IDIJSONUtils.toJsonString(schema));
        row.set("sourceentitynumber", BusinessDataServiceHelper.loadSingle(BILL, "bos_entityobject"));
        row.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    private static Decision selfCheck(String pk, String name, int mark, DecisionRule... rules) {
        Decision decision = new Decision();
        decision.setPk(pk);
        decision.setName(name);
        // Every decision uses the LINKUP_BILL match type with a SELF relation and the
        // CheckBillContent check type, so its scripts read fields of the bill being checked.
        decision.setMatchType(MatchType.LINKUP_BILL.getType());
        decision.setMark(mark);
        LinkUpBillConfig config = new LinkUpBillConfig();
        config.setCheckType(LinkUpBillConfig.CheckType.CheckBillContent);
        config.setRelation(Relation.SELF);
        decision.setLinkUpBillConfig(config);
        decision.setRules(Arrays.asList(rules));
        return decision;
    }

    private static DecisionRule rule(String name, String script, int percent, String status) {
        DecisionRule rule = new DecisionRule();
        rule.setName(name);
        // A null script leaves the rule with no IDICondition at all, rather than one holding a
        // null script. The same percent is given to both the percent and the deduction grade
        // percent.
        rule.setRule(script == null ? null : condition(script));
        rule.setPercent(percent);
        rule.setDeductionGradePercent(percent);
        rule.setDecisionStatus(status);
        return rule;
    }

    private static IDICondition condition(String script) {
        IDICondition condition = new IDICondition();
        condition.setScript(script);
        return condition;
    }
}
