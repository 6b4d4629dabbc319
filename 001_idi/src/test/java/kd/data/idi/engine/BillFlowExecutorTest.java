/*
 * Builds a contract, its bill, two payments and a voucher, links them from upstream to downstream,
 * and runs one bill flow decision on the bill. The expected nodes follow that chain: the upstream
 * contract, the bill itself, its downstream payments and voucher, and then a deadline node read
 * from the contract. Distances are counted in days to each node's date, so the payment dates and
 * the 29-day February of 2024 fix the asserted numbers.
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
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.TestBills;
import kd.data.idi.data.BillFlowConfig;
import kd.data.idi.data.BillFlowConfigDetail;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.LineCard;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.NodeStatusEnum;
import kd.data.idi.data.TableLineNode;

/**
 * The bill flow decision lays the bill's upstream, own and downstream bills out as time line
 * nodes, one per bill type, with the days between dated nodes and a deadline node at the end.
 */
class BillFlowExecutorTest {
    private static final String CONTRACT = "idi_t_flowcontract";
    private static final String BILL = "idi_t_flowbill";
    private static final String PAYMENT = "idi_t_flowpayment";
    private static final String VOUCHER = "idi_t_flowvoucher";

    /** A bill with its dates given as "field=yyyy-MM-dd". */
    private static Long bill(String entity, String billNo, String... dates) throws ParseException {
        DynamicObject bill = create(entity);
        bill.set("billno", billNo);
        for (String date : dates) {
            // Each date argument needs exactly one '='; without it fieldAndDate[1] throws
            // ArrayIndexOutOfBoundsException instead of leaving the field unset.
            String[] fieldAndDate = date.split("=");
            bill.set(fieldAndDate[0], new SimpleDateFormat("yyyy-MM-dd").parse(fieldAndDate[1]));
        }
        return save(bill);
    }

    /**
     * Each detail names a bill type, the date field that places its node on the line, and the
     * fields shown on its cards in the order given. PAYMENT lists paydate before billno, which is
     * the left-text order asserted below.
     */
    private static BillFlowConfigDetail detail(String entity, String dateField, String... displayFields) {
        BillFlowConfigDetail detail = new BillFlowConfigDetail();
        detail.setBillTypeNumber(entity);
        detail.setDateFieldName(dateField);
        detail.setDisplayFieldList(Arrays.asList(displayFields));
        return detail;
    }

    @Test
    void laysOutTheLinkedBillsAsNodesUpToTheDeadline() throws ParseException {
        TestBills.declare(CONTRACT, "billno:text", "signdate:date", "deadline:date");
        TestBills.declare(BILL, "billno:text", "bizdate:date");
        TestBills.declare(PAYMENT, "billno:text", "paydate:date");
        // The voucher has no date field and no detail in the config, yet it still becomes a node,
        // and its card shows billno only.
        TestBills.declare(VOUCHER, "billno:text");
        Long contract = bill(CONTRACT, "C-1", "signdate=2024-01-01", "deadline=2024-03-01");
        Long billId = bill(BILL, "B-1", "bizdate=2024-01-11");
        Long early = bill(PAYMENT, "PAY-1", "paydate=2024-02-01");
        Long late = bill(PAYMENT, "PAY-2", "paydate=2024-03-05");
        link(CONTRACT, contract, BILL, billId);
        link(BILL, billId, PAYMENT, early);
        link(BILL, billId, PAYMENT, late);
        link(BILL, billId, VOUCHER, bill(VOUCHER, "V-1"));

        BillFlowConfig config = new BillFlowConfig();
        config.setDetailList(Arrays.asList(detail(CONTRACT, "signdate", "billno"), detail(BILL, "bizdate", "billno"),
            detail(PAYMENT, "paydate", "paydate", "billno")));
        // The deadline node takes its date from the contract's deadline field, and its title is
        // the entity number with the field name appended.
        config.setBillTypeNumberOfDeadline(CONTRACT);
        config.setDateFieldOfDeadline("deadline");
        Decision decision = decision("flow", MatchType.BILLFLOW.getType(), 10);
        decision.setBillFlowConfig(config);

        DecisionResult result = runOne(decision, BILL, billId);
        assertEquals("green", result.getStatus());
        List<TableLineNode> nodes = result.getBillFlowResult().getNodeList();
        assertEquals(Arrays.asList(CONTRACT, BILL, PAYMENT, VOUCHER, CONTRACT + "deadline"),
            nodes.stream().map(TableLineNode::getTitle).collect(Collectors.toList()));
        // Only the bill the decision runs on is NOW. The dated bills around it and the undated
        // voucher are PAST, and the deadline is FUTURE.
        assertEquals(Arrays.asList(NodeStatusEnum.PAST, NodeStatusEnum.NOW, NodeStatusEnum.PAST, NodeStatusEnum.PAST,
            NodeStatusEnum.FUTURE), nodes.stream().map(TableLineNode::getStatus).collect(Collectors.toList()));
        assertEquals(Collections.singletonList("2024-01-01"), texts(nodes.get(0).getTitleDescrpt()));
        // From 2024-01-01 to 2024-01-11 is 10 days, shown as the distance from the contract node
        // before it.
        assertEquals(Arrays.asList("相距", "10", "天", "2024-01-11"), texts(nodes.get(1).getTitleDescrpt()));
        // several payments: each card holds its own date and distance, the latest first
        List<LineCard> payments = nodes.get(2).getCardList();
        assertEquals(Arrays.asList("paydate", "billno"), texts(payments.get(0).getLeftText()));
        // Counted from 2024-01-11, there are 20 days to the end of January, 29 in February 2024
        // and 5 in March, which gives 54. The later payment's card comes first.
        assertEquals(Arrays.asList(Arrays.asList("相距", "54", "天", "2024-03-05"), Arrays.asList("PAY-2")),
            textRows(payments.get(0).getRightText()));
        // From 2024-01-11 to 2024-02-01 is 21 days.
        assertEquals(Arrays.asList("相距", "21", "天", "2024-02-01"), texts(payments.get(1).getRightText().get(0)));
        assertEquals(Arrays.asList("billno"), texts(nodes.get(3).getCardList().get(0).getLeftText()));
        // a payment after the deadline colours the deadline red; the last node has no line on
        HoverContent deadline = nodes.get(4).getTitleDescrpt().get(0);
        assertEquals("2024-03-01", deadline.getContent());
        // PAY-2 on 2024-03-05 falls after the 2024-03-01 deadline, hence the red colour.
        assertEquals("#FB2323", deadline.getData().get("color"));
        assertNull(nodes.get(4).getLineStatus());
    }
}
