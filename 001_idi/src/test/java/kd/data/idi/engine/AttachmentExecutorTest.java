/*
 * Declares a bill type and a plain entity type, sets the attachment recognition confidence to 0.8,
 * and runs single attachment decisions on bills whose files are added to the attachment panel as
 * UTF-8 text. The attachment helper fixes the exist and not-exist words and three exception tips,
 * and the test comments say the tips shown as errors leave the decision out of the results. Rules
 * are scripts that compare a template field with a bill field named under the _billObj prefix. The
 * tests save templates and a recogniser as vision-service records. The LC test runs a loopback
 * callback and a recognition stub through system properties, which it restores afterwards.
 */
package kd.data.idi.engine;

import static kd.data.idi.TestBills.condition;
import static kd.data.idi.TestBills.create;
import static kd.data.idi.TestBills.decision;
import static kd.data.idi.TestBills.rule;
import static kd.data.idi.TestBills.run;
import static kd.data.idi.TestBills.runOne;
import static kd.data.idi.TestBills.save;
import static kd.data.idi.TestBills.schema;
import static kd.data.idi.TestBills.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.TestBills;
import kd.data.idi.api.controller.LCAttachmentCallbackController;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.attachment.AttachmentConfig;
import kd.data.idi.data.attachment.CheckAttachmentTypeEnum;
import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.data.attachment.ExceptionTip;
import kd.data.idi.data.attachment.ExceptionTipEnum;
import kd.data.idi.util.AttachmentFieldHelper;
import kd.data.idi.util.IDIStringUtils;
import stubs.outside.LcRecognitionServer;
import stubs.outside.LoopbackServer;

/**
 * Attachment decisions run by SchemaExecutor on bills whose files are "key: value" text: existence,
 * file names, and content read by a template's OCR, by a classifying recogniser and by LC with its
 * asynchronous callback.
 */
class AttachmentExecutorTest {
    private static final String BILL = "idi_t_attbill";
    /**
     * Prefix of bill fields in rule scripts, so the bill's amount is written as
     * idi_t_attbill_billObj.amount.
     */
    private static final String OBJ = BILL + "_billObj.";
    /** A plain entity type, not a bill type. */
    private static final String PLAIN = "idi_t_attplain";

    @BeforeAll
    static void declareBillTypeAndConfidence() {
        TestBills.declareBill(BILL, "billno", "billno:text", "amount:decimal");
        TestBills.declare(PLAIN, "billno:text", "amount:decimal");
        // The content test's file read with confidence 0.5 falls below this 0.8.
        TestBills.param("attachment_recognition", "0.8");
    }

    /** A saved bill with its files, given as name and text pairs. */
    private static Long bill(String amount, String... files) {
        return billOf(BILL, amount, files);
    }

    /**
     * The bill is saved first because each attachment is added under its id. files alternate name
     * and text, so they must come in pairs.
     */
    private static Long billOf(String entity, String amount, String... files) {
        DynamicObject bill = create(entity);
        bill.set("billno", "ATT-" + amount);
        bill.set("amount", new BigDecimal(amount));
        Long id = save(bill);
        for (int i = 0; i < files.length; i += 2) {
            AttachmentServiceHelper.addAttachment(entity, id, "attachmentpanel", files[i],
                files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return id;
    }

    /** An OCR template of the vision service with the fields it reads. */
    private static Long template(String number, boolean custom, String fields) {
        DynamicObject template = create("cvp_template_base");
        template.set("number", number);
        template.set("name", number);
        template.set("fields", fields);
        template.set("custom", custom);
        return save(template);
    }

    private static Decision attachment(CheckAttachmentTypeEnum type, CheckMethodEnum method, DecisionRule... rules) {
        AttachmentConfig config = new AttachmentConfig();
        config.setCheckType(type);
        config.setCheckMethod(method);
        config.setExistWords("found");
        config.setNotExistWords("missing");
        config.setRuleList(Arrays.asList(rules));
        // Tip 2, for no rule hit, is not shown as an error and deducts 100, which the file-name
        // test sees on its unmatched file. Tip 1, for no file, and tip 3, for an unmet start
        // condition, are shown as errors.
        config.setExceptionTipList(Arrays.asList(new ExceptionTip(1, ExceptionTipEnum.NOEXISTS, "no file", true, 0),
            new ExceptionTip(2, ExceptionTipEnum.NO_MATCH_RULE, "no rule hit", false, 100),
            new ExceptionTip(3, ExceptionTipEnum.NO_MATCH_START, "not started", true, 0)));
        config.setFrontEndConfig(new DecisionFrontEndConfig());
        Decision decision = decision("attachment", MatchType.ATTACHMENT.getType(), 40);
        decision.setAttachmentConfig(config);
        return decision;
    }

    /**
     * A rule that deducts 0, shows green and counts as passed when its script holds.
     */
    private static DecisionRule passing(String name, String script) {
        DecisionRule rule = rule(name, script, 0, "green");
        rule.setPass(true);
        return rule;
    }

    /** Hover fields as template id and field name pairs. */
    private static DecisionFrontEndConfig hover(Object... templateAndField) {
        List<DecisionFrontEndConfigField> fields = new ArrayList<>();
        for (int i = 0; i < templateAndField.length; i += 2) {
            DecisionFrontEndConfigField field = new DecisionFrontEndConfigField();
            field.setBillType(String.valueOf(templateAndField[i]));
            field.setPropName((String) templateAndField[i + 1]);
            field.setPropDisplayName((String) templateAndField[i + 1]);
            fields.add(field);
        }
        DecisionFrontEndConfig config = new DecisionFrontEndConfig();
        config.setHoverFieldContents(fields);
        return config;
    }

    /**
     * Runs the whole schema rather than runOne, so a test can see the decision missing from the
     * results.
     */
    private static List<DecisionResult> results(Decision decision, Long billId) {
        return run(schema(decision), BILL, billId).getAreaResults().get(0).getDecisionResults();
    }

    private static LinkUpBillResult ruleResult(DecisionResult result, int matchRule) {
        // matchRule is the index of the rule a file hit, or -1 when it hit none. get() fails the
        // test if no file result has that index.
        return result.getAttachmentResults().stream().filter(r -> r.getMatchRule() == matchRule).findFirst().get();
    }

    @Test
    void existenceCheckRecognisesTheFileByItsTemplate() {
        Long receipt = template("T-RECEIPT", false, "receiptno,amount");
        Decision decision = attachment(CheckAttachmentTypeEnum.CHECKEXISTS, CheckMethodEnum.PRESET);
        decision.getAttachmentConfig().setValidTemplateId(receipt);
        decision.getAttachmentConfig().setFrontEndConfig(hover(receipt, "amount"));

        // The file's text is read by the template, and its amount 150 fills the hover row.
        DecisionResult found = runOne(decision, BILL, bill("150", "receipt.txt", "receiptno: R-1\namount: 150"));
        assertEquals("green", found.getStatus());
        assertEquals("found", found.getShowText());
        assertEquals(Arrays.asList("amount", "150"), texts(found.getFrontEndResult().getHoverContent().get(0)));

        // For an existence check, a bill with no files still gives a result, alarming with the
        // not-exist words and a full deduction.
        DecisionResult missing = runOne(decision, BILL, bill("150"));
        assertEquals("alarming", missing.getStatus());
        assertEquals("missing", missing.getShowText());
        assertEquals(0, new BigDecimal(100).compareTo(missing.getDeductPercent()));
    }

    @Test
    void contentCheckComparesTheFieldsReadByTheTemplateWithTheBill() {
        Long invoice = template("T-INVOICE", false, "invoiceno,amount");
        // Rule 0 passes when the template's amount equals the bill's. Rule 1 has no script and
        // catches the rest with a deduction of 100, so a differing file hits index 1.
        Decision decision = attachment(CheckAttachmentTypeEnum.CHECKBILLCONTENT, CheckMethodEnum.PRESET,
            passing("same amount", IDIStringUtils.buildTemplateField(invoice, "amount") + " == " + OBJ + "amount"),
            rule("other amount", null, 100, "alarming"));
        decision.getAttachmentConfig().setValidTemplateId(invoice);

        DecisionResult same = runOne(decision, BILL, bill("150", "inv.txt", "invoiceno: 1\namount: 150"));
        assertTrue(ruleResult(same, 0).isPass());
        assertEquals(0, BigDecimal.ZERO.compareTo(same.getDeductPercent()));

        // two files are read in parallel and weigh half each: the one that differs deducts 50
        DecisionResult mixed = runOne(decision, BILL, bill("150", "a.txt", "amount: 150", "b.txt", "amount: 90"));
        assertEquals(2, mixed.getAttachmentResults().size());
        assertEquals(0, new BigDecimal(50).compareTo(ruleResult(mixed, 1).getDeductPercent()));
        assertEquals(0, new BigDecimal(50).compareTo(mixed.getDeductPercent()));

        // a value read with less than the configured confidence is not checked but warned of
        DecisionResult unsure = runOne(decision, BILL, bill("150", "c.txt", "amount: 150 | 0.5"));
        assertEquals("warnning", unsure.getAttachmentResults().get(0).getStatus());
        assertEquals(0, new BigDecimal(100).compareTo(unsure.getDeductPercent()));

        // the files of a plain entity type are read the same way
        Decision plain = attachment(CheckAttachmentTypeEnum.CHECKBILLCONTENT, CheckMethodEnum.PRESET,
            passing("same amount", IDIStringUtils.buildTemplateField(invoice, "amount") + " == " + PLAIN + "_billObj.amount"));
        plain.getAttachmentConfig().setValidTemplateId(invoice);
        DecisionResult read = runOne(plain, PLAIN, billOf(PLAIN, "150", "inv.txt", "amount: 150"));
        assertTrue(ruleResult(read, 0).isPass());
    }

    @Test
    void fileNameCheckRunsTheRulesOnEachFileName() {
        Decision decision = attachment(CheckAttachmentTypeEnum.CHECKFILENAME, null,
            passing("pdf", "filename.endsWith(\".pdf\")"));

        // scan.pdf passes rule 0. notes.txt hits no rule, so tip 2 gives it the no-rule-hit text
        // and 100 on half the weight, which is 50 for the decision.
        DecisionResult result = runOne(decision, BILL, bill("10", "scan.pdf", "x", "notes.txt", "y"));
        assertTrue(ruleResult(result, 0).isPass());
        assertEquals("no rule hit", ruleResult(result, -1).getShowText());
        assertEquals(0, new BigDecimal(50).compareTo(result.getDeductPercent()));

        // no file, or a start condition not met: tips shown as errors leave the decision out
        assertTrue(results(decision, bill("10")).isEmpty());
        decision.getAttachmentConfig().setStartCondition(condition(OBJ + "amount > 100"));
        assertTrue(results(decision, bill("10", "scan.pdf", "x")).isEmpty());
    }

    @Test
    void recogniserClassifiesEachFileToItsTemplate() {
        DynamicObject aiGroup = create("idi_fieldgroup");
        aiGroup.set("number", "ai");
        aiGroup.set("name", "AI");
        aiGroup.set("level", 1);
        save(aiGroup);
        Long invoice = template("T-CLS-INV", true, "invoiceno,amount");
        Long contract = template("T-CLS-CON", true, "contractno,total");
        DynamicObject recogniser = create("cvp_cls_info");
        recogniser.set("number", "R-1");
        // The recogniser lists both templates as rows of template_infos, which it classifies the
        // files into.
        for (Long template : new Long[] {invoice, contract}) {
            recogniser.getDynamicObjectCollection("template_infos").addNew()
                .set("included_template", BusinessDataServiceHelper.loadSingle(template, "cvp_template_base"));
        }
        Long recogniserId = save(recogniser);
        // Field numbers are tied to their template, and the same numbers serve as hover properties
        // and in rule scripts.
        String amount = AttachmentFieldHelper.genFieldNumber("amount", invoice);
        String total = AttachmentFieldHelper.genFieldNumber("total", contract);

        Decision exists = attachment(CheckAttachmentTypeEnum.CHECKEXISTS, CheckMethodEnum.RECOGNIZER);
        exists.getAttachmentConfig().setRecognizerId(recogniserId);
        exists.getAttachmentConfig().setFrontEndConfig(hover(invoice, amount, contract, total));
        DecisionResult found = runOne(exists, BILL, bill("150", "inv.txt", "invoiceno: 7\namount: 150",
            "con.txt", "contractno: C-7\ntotal: 900"));
        // Row 0 holds the headings, and each file gives one row with " " where its template has no
        // such field. The rows are compared as a set because the order of the files is not
        // asserted.
        List<List<HoverContent>> rows = found.getFrontEndResult().getHoverContent();
        assertEquals(Arrays.asList(amount, total), texts(rows.get(0)));
        Set<List<String>> values = new HashSet<>(Arrays.asList(texts(rows.get(1)), texts(rows.get(2))));
        assertEquals(new HashSet<>(Arrays.asList(Arrays.asList("150", " "), Arrays.asList(" ", "900"))), values);

        Decision content = attachment(CheckAttachmentTypeEnum.CHECKBILLCONTENT, CheckMethodEnum.RECOGNIZER,
            passing("same amount", IDIStringUtils.buildTemplateField(invoice, amount) + " == " + OBJ + "amount"),
            rule("other amount", null, 100, "alarming"));
        content.getAttachmentConfig().setRecognizerId(recogniserId);
        // The file reads amount 120 against the bill's 150, so rule 1 takes the full 100.
        DecisionResult differs = runOne(content, BILL, bill("150", "inv2.txt", "invoiceno: 8\namount: 120"));
        assertEquals(0, new BigDecimal(100).compareTo(ruleResult(differs, 1).getDeductPercent()));
        // a file first read by another template is classified anew, not given that template's result
        Decision preset = attachment(CheckAttachmentTypeEnum.CHECKEXISTS, CheckMethodEnum.PRESET);
        // inv3.txt is first read by a preset template that is not among the recogniser's. The
        // following content run still passes rule 0, so the earlier reading is not reused.
        preset.getAttachmentConfig().setValidTemplateId(template("T-CLS-OTHER", false, "invoiceno,amount"));
        runOne(preset, BILL, bill("150", "inv3.txt", "invoiceno: 9\namount: 150"));
        assertTrue(ruleResult(runOne(content, BILL, bill("150", "inv3.txt", "invoiceno: 9\namount: 150")), 0).isPass());
        // a file no template reads counts as no attachment: the not-exist tip, shown as an error
        assertTrue(results(content, bill("150", "memo.txt", "note: call back")).isEmpty());
    }

    @Test
    void lcRecognitionArrivesThroughTheCallbackAndIsKeptForTheFile() {
        // The LC template is a field group whose attachment fields, here a BigDecimal amount, name
        // what LC returns.
        DynamicObject group = create("idi_fieldgroup");
        group.set("number", "LC-REIMB");
        group.set("name", "LC reimbursement");
        Long lcTemplate = save(group);
        DynamicObject field = create("idi_attachmentfield");
        field.set("group", BusinessDataServiceHelper.loadSingle(lcTemplate, "idi_fieldgroup"));
        field.set("number", "amount");
        field.set("name", "报销金额");
        field.set("fieldtype", "BigDecimal");
        save(field);
        String fileSecret = "0123456789abcdef0123456789abcdef";
        // The file secret goes both into the api config and into each stub registration, while the
        // merchant secret differs in the first registration.
        TestBills.apiConfig("lincai_sign", "http://lc.example", "M-1", "merchant-secret", "projectCode", "P-1",
            "fileSecret", fileSecret);
        TestBills.iscScripts("data-idi-lc");
        // Registers the callback as an open API whose address is made from the context URL and
        // this urlformat.
        DynamicObject callbackApi = create("openapi_customapi");
        callbackApi.set("number", "callback/attachment");
        callbackApi.set("urlformat", "/idi/callback/attachment");
        save(callbackApi);
        // the host's open API hands the posted recognition to the controller
        String callbackUrl = LoopbackServer.serve("/kapi/idi/callback/attachment", (query, body) ->
            JSON.toJSONString(new LCAttachmentCallbackController().attachmentCallback(JSON.parseObject(body))));
        String contextUrl = System.getProperty("domain.contextUrl");
        // The context URL is cut at /kapi/ so that the callback address built from it reaches the
        // loopback. The old value is saved first so the finally block can restore it.
        System.setProperty("domain.contextUrl", callbackUrl.substring(0, callbackUrl.indexOf("/kapi/")));

        Decision decision = attachment(CheckAttachmentTypeEnum.CHECKBILLCONTENT, CheckMethodEnum.LC,
            passing("same amount", IDIStringUtils.buildTemplateField(lcTemplate, "amount") + " == " + OBJ + "amount"),
            rule("other amount", null, 100, "alarming"));
        decision.getAttachmentConfig().setLcTemplateId(lcTemplate);
        try {
            // a request signed with another secret than LC knows for the merchant is refused
            System.setProperty("isc.api.data-idi-lc", LcRecognitionServer.register("M-1", "other-secret", fileSecret));
            assertEquals("attachment:sign check failed",
                runOne(decision, BILL, bill("150", "lc.txt", "amount: 150")).getShowText());

            System.setProperty("isc.api.data-idi-lc", LcRecognitionServer.register("M-1", "merchant-secret", fileSecret));
            // With the right secret the stub answers through the callback, and the amount of 150
            // passes rule 0.
            DecisionResult same = runOne(decision, BILL, bill("150", "lc.txt", "amount: 150"));
            assertTrue(ruleResult(same, 0).isPass());

            // the same file again is checked from the kept recognition, without asking LC
            System.clearProperty("isc.api.data-idi-lc");
            DecisionResult differs = runOne(decision, BILL, bill("90", "lc-copy.txt", "amount: 150"));
            assertEquals(0, new BigDecimal(100).compareTo(ruleResult(differs, 1).getDeductPercent()));
        } finally {
            // Clears the stub address and restores the context URL, also when an assertion fails,
            // so that later tests do not reach the stubs.
            System.clearProperty("isc.api.data-idi-lc");
            if (contextUrl == null) {
                System.clearProperty("domain.contextUrl");
            } else {
                System.setProperty("domain.contextUrl", contextUrl);
            }
        }
    }
}
