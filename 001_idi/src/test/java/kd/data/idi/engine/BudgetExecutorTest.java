/*
 * Saves one budget balance row for the test entity, then checks bills of different amounts against
 * it through a budget decision that has its own text and icon for each outcome. Each check saves a
 * fresh bill.
 */
package kd.data.idi.engine;

import static kd.data.idi.TestBills.create;
import static kd.data.idi.TestBills.decision;
import static kd.data.idi.TestBills.runOne;
import static kd.data.idi.TestBills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.TestBills;
import kd.data.idi.data.BudgetConfig;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.MatchType;

/**
 * Budget decisions run through SchemaExecutor: the bill's amount against the budget still
 * available, from the budget's control service.
 */
class BudgetExecutorTest {
    private static final String BILL = "idi_t_bgbill";

    @BeforeAll
    static void budget() {
        TestBills.declare(BILL, "billno:text", "amount:decimal");
        // 1000 budgeted, 400 of it used: 600 available
        DynamicObject budget = create("eb_bgbalance");
        // The balance row names BILL as its entity number, and it is the only balance row saved
        // here.
        budget.set("entitynumber", BILL);
        budget.set("amount", new BigDecimal("1000"));
        budget.set("used", new BigDecimal("400"));
        save(budget);
    }

    private static Long saveBill(String amount) {
        DynamicObject bill = create(BILL);
        bill.set("billno", "BG-" + amount);
        // A null amount leaves the field empty, and string concatenation turns the bill number
        // into BG-null.
        bill.set("amount", amount == null ? null : new BigDecimal(amount));
        return save(bill);
    }

    private static DecisionResult check(String amount) {
        BudgetConfig config = new BudgetConfig();
        config.setAmountField("amount");
        config.setDetectedText("over budget");
        config.setDetectedIcon("alarming");
        config.setNotDetectedText("within budget");
        config.setNotDetectedIcon("green");
        Decision decision = decision("budget", MatchType.BUDGET.getType(), 10);
        decision.setBudgetConfig(config);
        return runOne(decision, BILL, saveBill(amount));
    }

    @Test
    void anAmountOverTheAvailableBudgetIsFlagged() {
        DecisionResult result = check("700");
        // 700 exceeds the 600 available, so the detected icon and text are used.
        assertEquals("alarming", result.getStatus());
        assertEquals("over budget", result.getShowText());
    }

    @Test
    void theWholeAvailableBudgetPassesAndNoAmountFails() {
        // 600 equals the available amount, and an amount equal to the available budget is not
        // flagged.
        assertEquals("within budget", check("600").getShowText());
        DecisionResult none = check(null);
        // With no amount, neither configured text is used: the status is none and the message is
        // prefixed with the decision name.
        assertEquals("none", none.getStatus());
        assertEquals("budget:对比字段值为空，无法比较", none.getShowText());
    }
}
