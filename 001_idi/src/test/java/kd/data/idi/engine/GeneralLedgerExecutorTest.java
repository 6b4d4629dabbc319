/*
 * Seeds an organisation, a supplier, an account book with its book and period types, a period
 * around today, two accounts and four balance rows, then runs general ledger decisions on bills of
 * that supplier. The first test checks the summed end balance per account for the bill's supplier.
 * The second checks that an unmet start condition drops a decision, and that an unknown book type
 * or account gives a failure message. The balance and bill helpers read the static values set by
 * the @BeforeAll method, so it must finish first.
 */
package kd.data.idi.engine;

import static kd.data.idi.TestBills.condition;
import static kd.data.idi.TestBills.create;
import static kd.data.idi.TestBills.decision;
import static kd.data.idi.TestBills.run;
import static kd.data.idi.TestBills.runOne;
import static kd.data.idi.TestBills.save;
import static kd.data.idi.TestBills.schema;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.service.KDDateUtils;
import kd.data.idi.TestBills;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.GeneralLedger;
import kd.data.idi.data.MatchType;

/**
 * General ledger balance decisions run through SchemaExecutor: the current period's end balance of
 * the bill's supplier on the configured accounts, from the ledger's balance service.
 */
class GeneralLedgerExecutorTest {
    private static final String BILL = "idi_t_glbill";

    private static DynamicObject org;
    private static DynamicObject supplier;
    private static long bookType;
    private static long payable;
    private static long prepaid;
    private static long period;

    @BeforeAll
    static void ledger() {
        TestBills.declare(BILL, "billno:text", "amount:decimal", "org:basedata=bos_org",
            "supplier:basedata=bd_supplier");
        org = basedata("bos_org", "org A");
        supplier = basedata("bd_supplier", "supplier A");
        bookType = DB.genGlobalLongId();
        long periodType = DB.genGlobalLongId();
        DynamicObject book = create("gl_accountbook");
        book.set("org", org.getPkValue());
        book.set("bookstype", bookType);
        book.set("accounttable", DB.genGlobalLongId());
        book.set("periodtype", periodType);
        DynamicObject current = create("bd_period");
        // The period spans ten days either side of today, so it is the current period whenever the
        // test runs.
        current.set("beginDate", KDDateUtils.addDays(KDDateUtils.today(), -10));
        current.set("enddate", KDDateUtils.addDays(KDDateUtils.today(), 10));
        current.set("periodtype", periodType);
        save(book);
        // period must be assigned before balance() is called below, because each balance row reads
        // it.
        period = save(current);
        payable = (Long) basedata("bd_accountview", "accounts payable").getPkValue();
        prepaid = (Long) basedata("bd_accountview", "prepayments").getPkValue();
        // For this supplier on payables, 1000.50 + 234 = 1234.50. The 999 payable and the 50
        // prepayment carry other, freshly generated ids, so the prepayments account has nothing
        // for this supplier.
        save(balance(payable, supplier.getPkValue(), "1000.50"), balance(payable, supplier.getPkValue(), "234"),
            balance(payable, DB.genGlobalLongId(), "999"), balance(prepaid, DB.genGlobalLongId(), "50"));
    }

    private static DynamicObject basedata(String entity, String name) {
        DynamicObject row = create(entity);
        long id = DB.genGlobalLongId();
        // id and masterid get the same generated value.
        row.set("id", id);
        row.set("masterid", id);
        row.set("name", name);
        save(row);
        return row;
    }

    private static DynamicObject balance(long account, Object supplierId, String endlocal) {
        DynamicObject row = create("gl_balance");
        row.set("org", org.getPkValue());
        row.set("booktype", bookType);
        row.set("period", period);
        row.set("account", account);
        row.set("currency", 1L);
        // The supplier id goes into flex field f0001, the column that setAsstactTypeFlexField
        // names in the decision config.
        row.set("f0001", supplierId);
        row.set("endlocal", new BigDecimal(endlocal));
        return row;
    }

    private static Long saveBill(String amount) {
        DynamicObject bill = create(BILL);
        bill.set("billno", "GL-" + amount);
        bill.set("amount", new BigDecimal(amount));
        bill.set("org", org);
        bill.set("supplier", supplier);
        return save(bill);
    }

    private static Decision ledger(String name, long bookTypeId, Long... accounts) {
        GeneralLedger config = new GeneralLedger();
        config.setOrgField("org");
        config.setBookTypeId(bookTypeId);
        config.setCurrencyId(0L);
        config.setFieldNumber("supplier");
        config.setAsstactTypeFlexField("f0001");
        config.setAccountViewIds(Arrays.asList(accounts));
        Decision decision = decision(name, MatchType.GENERALLEDGER.getType(), 20);
        decision.setGeneralLedger(config);
        return decision;
    }

    @Test
    void showsTheSuppliersEndBalancePerAccount() {
        Decision gl = ledger("gl", bookType, payable, prepaid);
        // The bill amount of 500 meets amount > 100, so the decision runs.
        gl.getGeneralLedger().setStartCondition(condition(BILL + "_billObj.amount > 100"));
        DecisionResult result = runOne(gl, BILL, saveBill("500"));
        // the prepayments are another supplier's: only the payables of this supplier are summed
        assertEquals(Collections.singletonList(Arrays.asList("accounts payable", "1,234.50")),
            result.getStatisticsResult().getDataTable());
    }

    @Test
    void unmetStartConditionLeavesTheDecisionOutAndMissingBookOrBalanceFail() {
        Decision large = ledger("large", bookType, payable);
        // 500 does not meet amount > 1000.
        large.getGeneralLedger().setStartCondition(condition(BILL + "_billObj.amount > 1000"));
        // A freshly generated book type matches no account book. Likewise, the fresh account id in
        // noBalance has no balance rows.
        Decision noBook = ledger("nobook", DB.genGlobalLongId(), payable);
        Decision noBalance = ledger("nobalance", bookType, DB.genGlobalLongId());
        List<DecisionResult> results = run(schema(large, noBook, noBalance), BILL, saveBill("500"))
            .getAreaResults().get(0).getDecisionResults();
        // a decision whose start condition the bill does not meet is left out of the results
        assertEquals(2, results.size());
        // Each failure text is prefixed with the decision's name and a colon.
        assertEquals("nobook:账簿类型不存在", results.get(0).getShowText());
        assertEquals("nobalance:没有数据", results.get(1).getShowText());
    }
}
