/*
 * Declares a contract type with an entry and a plain bill type, links one contract with three
 * entry lines upstream of the bill, and runs a future decision whose matched bill type is the
 * contract. The table takes its columns from the row fields: header fields fill only the first
 * row, entry fields fill one row per entry line, and the remark field supplies the popovers.
 */
package kd.data.idi.engine;

import static kd.data.idi.TestBills.create;
import static kd.data.idi.TestBills.decision;
import static kd.data.idi.TestBills.link;
import static kd.data.idi.TestBills.runOne;
import static kd.data.idi.TestBills.save;
import static kd.data.idi.TestBills.textRows;
import static kd.data.idi.TestBills.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.TestBills;
import kd.data.idi.data.BillInfo;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.TableDataResult;
import kd.data.idi.data.TimeLine;

/**
 * The future decision lays out a time line table from the bill's upstream bill of the configured
 * type: one column per row field, entry fields one row per line, the remark as each row's popover.
 */
class FutureExecutorTest {
    private static final String CONTRACT = "idi_t_futurecontract";
    private static final String BILL = "idi_t_futurebill";

    @Test
    void tabulatesTheUpstreamBillsFieldsRowByRow() {
        // The entry amount column is declared but never set; only the plan values are written.
        TestBills.declareBill(CONTRACT, "billno", "billno:text", "manager:basedata=bos_user", "entry.plan:text",
            "entry.amount:decimal");
        TestBills.declare(BILL, "billno:text");
        DynamicObject user = create("bos_user");
        user.set("name", "Ada");
        save(user);
        DynamicObject contract = create(CONTRACT);
        contract.set("billno", "C-7");
        contract.set("manager", user);
        for (String plan : new String[] {"deposit", "delivery", "balance"}) {
            // Each addNew appends one entry line, so the table below gets three rows.
            contract.getDynamicObjectCollection("entry").addNew().set("plan", plan);
        }
        Long contractId = save(contract);
        DynamicObject bill = create(BILL);
        bill.set("billno", "P-1");
        Long billId = save(bill);
        // The link makes the contract the bill's upstream bill, which is where the decision finds
        // the configured entity.
        link(CONTRACT, contractId, BILL, billId);

        TimeLine timeLine = new TimeLine();
        timeLine.setRowFields(Arrays.asList("manager", "entry.plan"));
        timeLine.setRemark("billno");
        BillInfo matchBill = new BillInfo();
        // Only the entity number is set, and it selects which upstream bill type supplies the
        // table.
        matchBill.setEntityNumber(CONTRACT);
        Decision decision = decision("payments ahead", MatchType.FUTURE.getType(), 10);
        decision.setMatchBill(matchBill);
        decision.setTimeLine(timeLine);

        DecisionResult result = runOne(decision, BILL, billId);
        TableDataResult table = result.getTableDataResult();
        assertEquals("payments ahead", table.getTitle());
        // Manager is a header field, so it appears on the first row only, and the later rows hold
        // a single space.
        assertEquals(Arrays.asList(Arrays.asList("Ada", "deposit"), Arrays.asList(" ", "delivery"),
            Arrays.asList(" ", "balance")), textRows(table.getData()));
        HoverContent manager = table.getData().get(0).get(0);
        // The user cell carries the user's primary key as userId, alongside the shown name.
        assertEquals(String.valueOf(user.getPkValue()), manager.getData().get("userId"));
        // the bill number opens the contract; rows past the remark's one value get a blank popover
        assertEquals(Arrays.asList("C-7", " ", " "), texts(table.getPopover()));
        assertEquals(String.valueOf(contractId), table.getPopover().get(0).getData().get("billId"));
    }
}
