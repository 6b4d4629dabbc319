/*
 * Runs invoice decisions through SchemaExecutor against bills of a declared test type and checks
 * which A-numbered and C-numbered rules pass or fail, what each invoice reports, and how many of
 * the decision's 100 marks are deducted. Each test picks its invoice source. The isUseInvoiceCloud
 * parameter switches between stored rows and invoice-cloud uses, and the invoicePool helper sets
 * up the pool reached over ISC. Each test then saves a bill through bill() and its invoice rows
 * through invoice() or useInvoice(), builds an InvoiceConfig, and reads the first decision result
 * of the first area. All bills share the company saved once in declareTypes, and each test sets
 * the source parameter itself rather than relying on an earlier test's value.
 */
package kd.data.idi.engine;

import static kd.data.idi.TestBills.create;
import static kd.data.idi.TestBills.deduction;
import static kd.data.idi.TestBills.filter;
import static kd.data.idi.TestBills.param;
import static kd.data.idi.TestBills.run;
import static kd.data.idi.TestBills.runOne;
import static kd.data.idi.TestBills.save;
import static kd.data.idi.TestBills.schema;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.TestBills;
import kd.data.idi.data.CustomInvoiceParam;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DeductionGradeConfig.DeductionGradeItem;
import kd.data.idi.data.InvoiceConfig;
import kd.data.idi.data.InvoiceConfigCustom;
import kd.data.idi.data.InvoiceDecisionRule;
import kd.data.idi.data.InvoiceImageResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.SchemaResult;
import stubs.outside.InvoicePool;

/**
 * Invoice checks run by SchemaExecutor on a stored bill: the bill's invoices come from bos_invoice,
 * from the invoice cloud (imc/rim InputService) or from the invoice pool over ISC, which in
 * bill-control mode hands them on to MQ.
 */
class InvoiceExecutorTest {
    /**
     * The bill entity declared in declareTypes. Pool invoices are filed under this name plus "_"
     * and the bill id, and custom rule scripts reach it as BILL_billObj.
     */
    private static final String BILL = "idi_t_invbill";
    /**
     * The entity type the custom rules apply to. Its totalamount, allinvoicetotalamount and
     * items.amount fields are what the custom scripts compare.
     */
    private static final String SPE = "idi_vatinvoice_spe";
    /**
     * The company set on every bill from bill(). Its registered name uses full-width brackets, and
     * the first test's header check compares against it.
     */
    private static DynamicObject org;

    @BeforeAll
    static void declareTypes() {
        // Field specs are name:type, with basedata=entity for a reference. The three pool text
        // fields let a bill name its own pool client, secret and expense key, which
        // CustomInvoiceParam points at.
        TestBills.declare(BILL, "billno:text", "amount:decimal", "reqdate:date", "company:basedata=bos_org",
            "poolclient:text", "poolsecret:text", "poolexpense:text");
        TestBills.declare(SPE, "totalamount:decimal", "allinvoicetotalamount:decimal", "items.amount:decimal");
        org = create("bos_org");
        org.set("ffirmname", "甲公司（北京）");
        org.set("ftaxregnum", "9111X");
        save(org);
    }

    /** A bill of the company; the text fields as name=value. */
    private static Long bill(String amount, String... fields) throws Exception {
        DynamicObject bill = create(BILL);
        for (String field : fields) {
            // Only the parts before and after the first '=' are used, so a value containing '=' is
            // cut at it.
            bill.set(field.split("=")[0], field.split("=")[1]);
        }
        // The bill number repeats the amount, so two bills of the same amount get the same number.
        bill.set("billno", "INV-" + amount);
        bill.set("amount", new BigDecimal(amount));
        bill.set("reqdate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01"));
        bill.set("company", org);
        return save(bill);
    }

    /** A recognised invoice row of the bill, its fields as key=value pairs, "item0.key=value" for a detail line. */
    private static DynamicObject invoice(String entity, Object billId, String type, String no, String... pairs) {
        DynamicObject invoice = create(entity);
        // billid is stored as text, the bill id's decimal string. Every row gets the same invoice
        // code, so rows differ only by type and number.
        invoice.set("billid", String.valueOf(billId));
        invoice.set("invoicetype", type);
        invoice.set("invoiceno", no);
        invoice.set("invoicecode", "1100");
        for (String pair : pairs) {
            String[] keyValue = pair.split("=");
            if (keyValue[0].startsWith("item")) {
                DynamicObject item = invoice.getDynamicObjectCollection("entryentity").addNew();
                item.set("invoiceentryindex", Integer.valueOf(keyValue[0].substring(4, keyValue[0].indexOf('.'))));
                item.set("invoiceentrykey", keyValue[0].substring(keyValue[0].indexOf('.') + 1));
                item.set("invoiceentryvalue", keyValue[1]);
            } else {
                // Every other pair becomes a head key/value row of the recognised invoice.
                DynamicObject field = invoice.getDynamicObjectCollection("entrykeyvalue").addNew();
                field.set("invoicekey", keyValue[0]);
                field.set("invoicevalue", keyValue[1]);
            }
        }
        return invoice;
    }

    private static Decision decision(InvoiceConfig config) {
        // Worth 100 marks, so a deduction percent equals the marks lost.
        Decision decision = TestBills.decision("invoice", MatchType.INVOICE.getType(), 100);
        decision.setInvoiceConfig(config);
        return decision;
    }

    /** The decision's rule results as "A001-" (failed) or "A002+" (passed). */
    private static String rules(DecisionResult result) {
        // Joins the rule numbers with + or - in list order, skipping null entries. The assertions
        // below depend on that order.
        return result.getInvoiceImageRuleResults().stream().filter(Objects::nonNull)
            .map(r -> r.getRuleNo() + (r.isPass() ? "+" : "-")).collect(Collectors.joining(" "));
    }

    private static String rules(InvoiceImageResult invoice) {
        // Same format for one invoice's own results, without the null filter.
        return invoice.getRuleResults().stream().map(r -> r.getRuleNo() + (r.isPass() ? "+" : "-"))
            .collect(Collectors.joining(" "));
    }

    @Test
    void checksTheBillsInvoicesAndDeductsForEachFailedRule() throws Exception {
        // Invoices are read from the stored bos_invoice and idi_invoice rows, not from the invoice
        // cloud.
        param("isUseInvoiceCloud", "false");
        Long billId = bill("300");
        // A second bill whose invoice rows make the duplicate and continuous-number checks fail
        // for billId.
        Long other = bill("1");
        // a special VAT invoice: right buyer, buyer address missing, used by another bill as well
        Long first = save(invoice("bos_invoice", billId, "2", "00012345", "invoiceDate=2024-01-10", "isTrue=1",
            "buyerName=甲公司(北京)", "buyerTaxNo=9111X", "buyerAccount=6222", "salerName=乙", "salerTaxNo=9122Y",
            "salerAddressPhone=上海 021", "salerAccount=6228", "totalAmount=100", "item0.amount=100"));
        // The same number under the other bill, so the special invoice counts as duplicated.
        save(invoice("bos_invoice", other, "2", "00012345"));
        // a plain invoice of last year, not genuine, for another buyer; the next number is stored
        Long second = save(invoice("bos_invoice", billId, "1", "00020000", "invoiceDate=2023-12-20", "isTrue=0",
            "buyerName=丙公司", "buyerTaxNo=9111X", "totalAmount=150", "item0.amount=150"));
        // 00020001 follows 00020000 within the number range of 1 set below, so the
        // continuous-number check fails for the plain invoice.
        save(invoice("idi_invoice", other, "1", "00020001"));

        // Every check is switched on with its own percent, deducted once for each failed rule. The
        // 50 for the buyer tax code does not appear in the 63 below because both invoices carry
        // 9111X and that check passes.
        InvoiceConfig config = new InvoiceConfig();
        config.setCompanyFieldName("company");
        config.setCrossOneYear(true);
        config.setRequestDateField("reqdate");
        config.setFromDate(new SimpleDateFormat("yyyy-MM-dd").parse("2000-01-31"));
        config.setCrossOneYearDeductionGradePercent(10);
        config.setCertifiedOfInvoice(true);
        config.setCertifiedOfInvoiceDeductionGradePercent(5);
        config.setDuplicate(true);
        config.setDuplicateDeductionGradePercent(20);
        config.setCheckInvoiceHeader(true);
        config.setCheckInvoiceHeaderDeductionGradePercent(3);
        config.setBuyerTaxCode(true);
        config.setBuyerTaxCodeDeductionGradePercent(50);
        config.setCompletedOfSalerInfo(true);
        config.setCompletedOfBuyerInfo(true);
        config.setCompletedOfBuyerInfoDeductionGradePercent(4);
        config.setFullAmountOfAllInvoices(true);
        // The bill field the invoice totals are held against, 300 here.
        config.setAmountFieldName("amount");
        config.setFullAmountOfAllInvoicesDeductionGradePercent(15);
        config.setContinuousNumber(true);
        config.setNumberRange(1);
        config.setContinuousNumberGradePercent(6);
        Schema schema = schema(decision(config));
        SchemaResult schemaResult = run(schema, BILL, billId);
        // The single area's single decision. getScore on the schema result is 100 minus the
        // deducted marks.
        DecisionResult result = schemaResult.getAreaResults().get(0).getDecisionResults().get(0);

        // At decision level a rule fails here when it fails for any invoice. A006 passes on the
        // special invoice alone, and A009 (all invoices against the bill amount) appears only at
        // this level.
        assertEquals("A001- A002- A003- A004- A005+ A006+ A007- A009- A011-", rules(result));
        InvoiceImageResult spe = result.getInvoiceImageResults().get(0);
        InvoiceImageResult plain = result.getInvoiceImageResults().get(1);
        assertEquals(first.longValue(), spe.getInvoiceId());
        // The special invoice fails only A003 and A007. Its buyer name with ASCII brackets still
        // matches the company header, but the missing buyer address fails the buyer-info check.
        assertEquals("A001+ A002+ A003- A004+ A005+ A006+ A007- A011+", rules(spe));
        // One duplicate entry for the other bill's row with the same number; its third element is
        // that number.
        assertEquals(Collections.singletonList(Arrays.asList("", null, "00012345")), spe.getDuplicatedList());
        assertEquals(second.longValue(), plain.getInvoiceId());
        // The plain invoice has no A006 or A007. It fails A001, A002, A004 and A011 from its date,
        // isTrue=0, the other buyer name and the stored next number.
        assertEquals("A001- A002- A003+ A004- A005+ A011-", rules(plain));
        assertTrue(plain.getContinuousListMap().values().stream().anyMatch(l -> l.contains("00020001")));
        // A009 carries both sides: 100 + 150 = 250.00 across the invoices against the bill's
        // 300.00, so the full amount is not met.
        assertEquals(Arrays.asList("250.00", "300.00"),
            Arrays.asList(result.getInvoiceImageRuleResults().stream()
                .filter(r -> r != null && "A009".equals(r.getRuleNo())).findFirst().get().getFullAmounts()));
        // 10 + 5 + 20 + 3 + 4 + 15 + 6 of the 100 marks
        assertEquals(63, result.getDeductPercent().intValue());
        // 100 - 63 = 37.
        assertEquals(37, schemaResult.getScore());
    }

    @Test
    void anInvoiceOfAnotherBillRepeatsThoughTheSecondTableHoldsItForThisBill() throws Exception {
        param("isUseInvoiceCloud", "false");
        Long billId = bill("70");
        // The bill's own invoice, which idi_invoice below also holds for this same bill.
        save(invoice("bos_invoice", billId, "1", "00070001", "item0.amount=10"));
        save(invoice("bos_invoice", bill("7"), "1", "00070001"));
        save(invoice("idi_invoice", billId, "1", "00070001"));
        InvoiceConfig config = new InvoiceConfig();
        config.setDuplicate(true);
        config.setDuplicateDeductionGradePercent(20);

        // Only the duplicate check is on, so A003 is the only rule. It fails because bos_invoice
        // holds the same number for the bill of 7.
        assertEquals("A003-", rules(run(schema(decision(config)), BILL, billId).getAreaResults().get(0)
            .getDecisionResults().get(0)));
    }

    private static InvoiceDecisionRule rule(String script, boolean pass, int percent, boolean showAll) {
        InvoiceDecisionRule rule = new InvoiceDecisionRule();
        // SPE and BILL in the script become the entity names with _billObj, which the condition is
        // evaluated against. The unexpanded script is kept as the show words.
        String full = script.replace("SPE", SPE + "_billObj").replace("BILL", BILL + "_billObj");
        rule.setCondition(TestBills.condition(full));
        rule.setPass(pass);
        // A passing rule reports green and a failing one alarming.
        rule.setDecisionStatus(pass ? "green" : "alarming");
        rule.setShowWords(script);
        rule.setDeductionGradePercent(percent);
        // With showAll set, a rule is reported only when its condition holds for every detail
        // line, as the third and fourth rules below show.
        rule.setShowAllCheckTrue(showAll);
        return rule;
    }

    @Test
    void customRulesRunTheirScriptsOverEachInvoiceOfTheirTypeAndItsLines() throws Exception {
        param("isUseInvoiceCloud", "false");
        Long billId = bill("300");
        // A special invoice totalling 200 over two lines of 150 and 50.
        save(invoice("bos_invoice", billId, "2", "00030001", "totalAmount=200", "item0.amount=150",
            "item1.amount=50"));
        // A plain invoice, not of the custom type SPE, so no custom rule runs on it.
        save(invoice("bos_invoice", billId, "1", "00030009", "totalAmount=60", "item0.amount=60"));
        InvoiceConfigCustom custom = new InvoiceConfigCustom();
        custom.setInvoiceType(SPE);
        custom.setRuleList(Arrays.asList(
            // all invoices together stay under the bill amount, and a line is over 100
            rule("SPE.allinvoicetotalamount < BILL.amount && SPE.items.amount > 100", false, 10, false),
            rule("SPE.totalamount > BILL.amount", false, 20, false),
            // shown only when every line meets it
            rule("SPE.items.amount > 40", true, 0, true),
            rule("SPE.items.amount > 100", true, 0, true)));
        InvoiceConfig config = new InvoiceConfig();
        config.setCustomList(Collections.singletonList(custom));

        DecisionResult result = runOne(decision(config), BILL, billId);
        // Results are numbered C000, C001 and so on by list position. The first rule matches (a
        // line of 150 > 100, totals under 300) and, being a failing rule, shows C000-. The second
        // does not match because 200 < 300. The third holds for both 150 and 50 and shows C002+.
        // The fourth misses the 50 line, so it is not shown.
        assertEquals("C000- C002+", rules(result));
        assertEquals("", rules(result.getInvoiceImageResults().get(1)));
        // Only the matched failing rule deducts: 10.
        assertEquals(10, result.getDeductPercent().intValue());
    }

    @Test
    void invoiceCloudAnswersTheInvoicesAndTheOtherBillsUsingThem() throws Exception {
        // Invoices now come from rim_expense_invoice uses of the invoice cloud.
        param("isUseInvoiceCloud", "true");
        Long billId = bill("300");
        // Two uses by this bill, serial numbers S1 and S2, each carrying its invoice as JSON text.
        useInvoice(billId, "BX-1", "0", "S1", "{invoiceNo:'00040001',invoiceCode:'1100',invoiceType:'1'}");
        useInvoice(billId, "BX-1", "0", "S2", "{invoiceNo:'00040002',invoiceCode:'1100',invoiceType:'1'}");
        // Another bill's use of serial S1, with no invoice body, makes 00040001 a duplicate.
        useInvoice(-1L, "BX-9", "0", "S1", null);
        // a use whose status is 1 does not count
        useInvoice(-2L, "BX-8", "1", "S2", null);
        InvoiceConfig config = new InvoiceConfig();
        config.setDuplicate(true);
        config.setDuplicateDeductionGradePercent(20);

        DecisionResult result = runOne(decision(config), BILL, billId);
        assertEquals("A003-", rules(result));
        assertEquals("00040001", result.getInvoiceImageResults().get(0).getInvoiceNo());
        // The duplicate entry names the other use's expense number, the invoice number and the
        // serial number.
        assertEquals(Collections.singletonList(Arrays.asList("", "BX-9", "00040001", "S1")),
            result.getInvoiceImageResults().get(0).getDuplicatedList());
        assertEquals("A003+", rules(result.getInvoiceImageResults().get(1)));
        // One failed invoice deducts the 20 once.
        assertEquals(20, result.getDeductPercent().intValue());
    }

    /** An invoice of the invoice cloud used by an expense bill. */
    private static void useInvoice(Long expenseId, String expenseNum, String status, String serialNo, String invoice) {
        DynamicObject use = create("rim_expense_invoice");
        // expenseid is text, the bill id's decimal string, which is how a use is tied to the bill
        // being checked.
        use.set("expenseid", String.valueOf(expenseId));
        use.set("expensenum", expenseNum);
        use.set("status", status);
        use.set("serialno", serialNo);
        use.set("invoice", invoice);
        save(use);
    }

    /** The invoice pool behind its ISC connectors; the company's client has secret "secret", the pool's poolSecret. */
    private static void invoicePool(DynamicObject company, String clientId, String poolSecret) {
        param("isUseInvoiceCloud", "false");
        // The ISC connector addresses are given as system properties, one for the token and one
        // for the query.
        System.setProperty("isc.api.data-idi-invoicetoken", InvoicePool.serveToken());
        String query = InvoicePool.serveQuery();
        System.setProperty("isc.api.data-idi-invoice", query);
        // FPY_URL is the query address up to, but not including, /invoicepool, so the query
        // address must contain that segment.
        param("FPY_URL", query.substring(0, query.indexOf("/invoicepool")));
        TestBills.iscScripts("data-idi-invoicetoken", "data-idi-invoice");
        // The company's enabled client config. The pool gives a token only when the secret it
        // holds for clientId matches this one, as the failure test shows.
        DynamicObject client = create("er_bd_kdinvoicecloudcfg");
        client.set("org", company.getPkValue());
        client.set("enable", "1");
        client.set("client_id", clientId);
        client.set("client_secret", "secret");
        save(client);
        InvoicePool.addClient(clientId, poolSecret);
    }

    private static List<String> storedInvoiceNos(Long billId) {
        // Sorted, so the assertion does not depend on insert order.
        return QueryServiceHelper.query("idi_invoice", "invoiceno",
            new QFilter[] {new QFilter("billid", "=", String.valueOf(billId))}).stream()
            .map(row -> row.getString("invoiceno")).sorted().collect(Collectors.toList());
    }

    @Test
    void poolInvoicesReplaceTheBillsStoredOnesOrGoThroughMqInBillControl() throws Exception {
        // The company's client with a matching pool secret, so a token is issued.
        invoicePool(org, "client-1", "secret");
        // the bill also names an expense of its own on the pool, with its own client
        InvoicePool.addClient("client-3", "secret-3");
        CustomInvoiceParam custom = new CustomInvoiceParam();
        custom.setClientId("poolclient");
        custom.setSecret("poolsecret");
        custom.setBxdKey("poolexpense");
        InvoiceConfig config = new InvoiceConfig();
        config.setCompanyFieldName("company");
        config.setUseCustomInvoiceParam(true);
        config.setCustomInvoiceParam(custom);
        config.setCertifiedOfInvoice(true);
        config.setCertifiedOfInvoiceDeductionGradePercent(5);
        config.setFullAmountOfAllInvoices(true);
        config.setAmountFieldName("amount");
        // The same config runs twice: first as a normal run, then in bill-control mode, where the
        // invoices reach idi_invoice through MQ.
        for (boolean billControl : new boolean[] {false, true}) {
            String expense = "BX-" + billControl;
            // Bill amounts of 300 and 500 against pool totals of 120 + 200 + 100 = 420, so the
            // full amount is met in the first run and missed in the second.
            Long billId = bill(billControl ? "500" : "300", "poolclient=client-3", "poolsecret=secret-3",
                "poolexpense=" + expense);
            // A stale stored row that the pool's invoices must replace.
            save(invoice("idi_invoice", billId, "1", "STALE"));
            // Filed under the bill's own expense key and fetched with the bill's own client.
            InvoicePool.addInvoice(expense,
                Map.of("invoiceNo", "00050001", "invoiceType", "1", "totalAmount", "120", "checkStatus", "2"));
            // Filed under the entity name plus the bill id.
            InvoicePool.addInvoice(BILL + "_" + billId,
                Map.of("invoiceNo", "00050002", "invoiceType", "1", "totalAmount", "200", "checkStatus", "1"));
            InvoicePool.addInvoice(BILL + "_" + billId,
                Map.of("invoiceNo", "00050003", "invoiceType", "1", "totalAmount", "100"));

            if (billControl) {
                // as the bill-control service runs it, on the bill object; the invoices are stored by
                // the MQ consumer, one message per expense; the full amount missed costs 15 of 100 marks, the
                // invoice not found genuine 5
                config.setFullAmountOfAllInvoicesDeductionGradePercent(15);
                SchemaExecutor executor = new SchemaExecutor();
                Schema schema = schema(decision(config));
                // The context is built on the loaded bill object rather than an id.
                SchemaContext context =
                    executor.buildContext(schema, BILL, BusinessDataServiceHelper.loadSingle(billId, BILL));
                // 100 - 15 - 5 = 80.
                assertEquals(80, executor.executeSchema(schema, context).getScore());
            } else {
                // A002 fails because not every pool invoice has checkStatus 1. A009 passes with
                // 420 >= 300.
                assertEquals("A002- A009+", rules(runOne(decision(config), BILL, billId)));
            }
            // In both modes the three pool invoices replace STALE.
            assertEquals(Arrays.asList("00050001", "00050002", "00050003"), storedInvoiceNos(billId));
        }
    }

    @Test
    void poolFailuresStopTheDecisionWithTheirReason() throws Exception {
        // A company with no name or tax number, used only in this test.
        DynamicObject company = create("bos_org");
        save(company);
        // the pool knows the client under another secret: no token
        invoicePool(company, "client-2", "other");
        InvoiceConfig config = new InvoiceConfig();
        config.setCompanyFieldName("company");
        DynamicObject bill = create(BILL);
        bill.set("amount", BigDecimal.TEN);
        bill.set("company", company);
        // The pool failure's message becomes the show text, prefixed with the decision name and a
        // colon.
        assertEquals("invoice:发票信息解析失败", runOne(decision(config), BILL, save(bill)).getShowText());

        // A bill with no company set.
        bill = create(BILL);
        bill.set("amount", BigDecimal.TEN);
        DecisionResult noCompany = runOne(decision(config), BILL, save(bill));
        assertEquals("none", noCompany.getStatus());
        assertEquals("invoice:找不到费用承担公司信息", noCompany.getShowText());
    }

    @Test
    void startConditionNoInvoiceAndFailedRecognitionEachGiveTheirOwnResult() throws Exception {
        param("isUseInvoiceCloud", "true");
        InvoiceConfig config = new InvoiceConfig();
        config.setNoInvoiceTip("没有发票");
        // Each case has its own deduction item: 30 when the start condition fails, 40 when no
        // invoice is found.
        config.setDeductionGradeConfigList(Arrays.asList(
            deduction(DeductionGradeItem.STARTCONDITION_NOTMATCH, 30, false),
            deduction(DeductionGradeItem.NO_INVOICE, 40, false)));
        config.setFullAmountOfAllInvoices(true);
        config.setAmountFieldName("amount");
        Long billId = bill("300");

        // With no invoice the result takes the tip set above and the NO_INVOICE deduction of 40.
        DecisionResult noInvoice = runOne(decision(config), BILL, billId);
        assertEquals("alarming", noInvoice.getStatus());
        assertEquals("没有发票", noInvoice.getShowText());
        assertEquals(40, noInvoice.getDeductPercent().intValue());

        // amount > 500 is false for a bill of 300, so the start-condition item of 30 applies
        // instead.
        config.setStartCondition(filter("amount", "GREATER", "500"));
        DecisionResult notStarted = runOne(decision(config), BILL, billId);
        assertEquals("alarming", notStarted.getStatus());
        assertEquals("启动条件不满足", notStarted.getShowText());
        assertEquals(30, notStarted.getDeductPercent().intValue());

        // an invoice the recognition failed on: its notice stands in for the full-amount check
        config.setStartCondition(null);
        config.setCertifiedOfInvoice(true);
        // A recognised invoice with isTrue=1, so A002 passes.
        save(invoice("bos_invoice", billId, "1", "00060001", "isTrue=1", "totalAmount=10", "item0.amount=10"));
        // A recognition failure for the same bill, error code 0009, with its image number.
        DynamicObject failed = create("task_invoicemaintain");
        failed.set("billid", billId);
        failed.set("invoiceno", "00060002");
        failed.set("imagenumber", "IMG-1");
        failed.set("errorcode", "0009");
        save(failed);
        DecisionResult recognised = runOne(decision(config), BILL, billId);
        assertEquals("A002+ A010-", rules(recognised));
        // Failures are grouped by error code.
        assertEquals("00060002", recognised.getFailureInvoiceMap().get("0009").get(0).getInvoiceNo());
    }
}
