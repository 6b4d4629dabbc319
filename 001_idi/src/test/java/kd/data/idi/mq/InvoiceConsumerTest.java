/*
 * Drives the invoice queue end to end and checks what lands in idi_invoice for a bill. A message
 * carries the bill id, the pool's answer string and a needDelete flag. InvoiceConsumer parses the
 * answer, stores the invoices and then acks, denies or discards the message. The first test goes
 * through the publisher and checks what is replaced, added and left alone. The second calls
 * onMessage with a recording acker to see how each message is settled, including redelivery.
 */
package kd.data.idi.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.TestBills;

/**
 * The invoice queue as the host runs it: the publisher's message reaches InvoiceConsumer, which
 * stores the invoices of the pool's answer for the bill and settles the message.
 */
class InvoiceConsumerTest {

    /**
     * The pool answer carries errcode '0000' and a data.invoice array; %s receives the invoice
     * objects.
     */
    private static final String ANSWER = "{errcode:'0000',data:{invoice:[%s]}}";
    /**
     * The stored train invoice has its number followed by an index field of printing sequence,
     * train number and invoice date joined by "|".
     */
    private static final String TRAIN = "T1 printingSequenceNo=P7|trainNum=G1|invoiceDate=2024-01-02";

    private static void storedInvoice(String billId, String invoiceNo) {
        DynamicObject invoice = TestBills.create("idi_invoice");
        invoice.set("billid", billId);
        invoice.set("invoiceno", invoiceNo);
        TestBills.save(invoice);
    }

    /**
     * Each row becomes the invoice number, plus a space and the index field when present, and the
     * list is sorted so the order does not matter.
     */
    private static List<String> stored(String billId) {
        return QueryServiceHelper.query("idi_invoice", "invoiceno,indexfield",
            new QFilter[] {new QFilter("billid", "=", billId)}).stream()
            .map(row -> row.getString("invoiceno") + (row.get("indexfield") == null ? "" : " " + row.get("indexfield")))
            .sorted().collect(Collectors.toList());
    }

    @Test
    void aMessageReplacesOrAddsToTheBillsInvoices() {
        // Existing invoices for two bills show whether a message touches only its own bill's rows.
        storedInvoice("9001", "OLD");
        storedInvoice("9002", "OTHER");

        // needDelete true replaces OLD with T1 and V1; V1's single item is stored as two entry
        // rows.
        IDIMqMessagePublisher.sendSaveInvoiceAction("er_dailyreimbursebill", "9001", String.format(ANSWER,
            "{invoiceNo:'T1',invoiceType:'9',printingSequenceNo:'P7',trainNum:'G1',invoiceDate:'2024-01-02'},"
                + "{invoiceNo:'V1',invoiceType:'1',items:[{amount:'5',taxAmount:'1'}]}"), true);
        assertEquals(Arrays.asList(TRAIN, "V1"), stored("9001"));
        DynamicObject v1 = BusinessDataServiceHelper.load("idi_invoice", "entryentity.invoiceentrykey",
            new QFilter[] {new QFilter("invoiceno", "=", "V1")})[0];
        assertEquals(2, v1.getDynamicObjectCollection("entryentity").size());

        // needDelete false keeps what bill 9001 already has and adds V2.
        IDIMqMessagePublisher.sendSaveInvoiceAction("er_dailyreimbursebill", "9001",
            String.format(ANSWER, "{invoiceNo:'V2',invoiceType:'1'}"), false);
        assertEquals(Arrays.asList(TRAIN, "V1", "V2"), stored("9001"));
        assertEquals(Arrays.asList("OTHER"), stored("9002"));
    }

    @Test
    void aBadMessageIsDeniedAndDiscardedWhenSentAgain() {
        List<String> settled = new ArrayList<>();
        // Records each settle call in order so the sequence can be compared.
        MessageAcker acker = new MessageAcker() {
            public void ack(String id) {
                settled.add("ack " + id);
            }

            public void deny(String id) {
                settled.add("deny " + id);
            }

            public void discard(String id) {
                settled.add("discard " + id);
            }
        };
        InvoiceConsumer consumer = new InvoiceConsumer();
        // errcode '1002' is refused: on first delivery it is denied, and on redelivery, when the
        // third argument is true, it is discarded.
        Map<String, String> refused = Map.of("billId", "9003", "dataStr", "{errcode:'1002'}", "needDelete", "false");
        consumer.onMessage(refused, "m1", false, acker);
        consumer.onMessage(refused, "m1", true, acker);
        // A payload that is not a map is denied.
        consumer.onMessage("not a map", "m2", false, acker);
        consumer.onMessage(Map.of("billId", "9003", "dataStr", String.format(ANSWER, "{invoiceNo:'V3'}"),
            "needDelete", "false"), "m3", false, acker);
        assertEquals(Arrays.asList("deny m1", "discard m1", "deny m2", "ack m3"), settled);
        assertEquals(Arrays.asList("V3"), stored("9003"));

        // through the queue: redelivered once, then dropped, and nothing stored
        IDIMqMessagePublisher.sendSaveInvoiceAction("er_dailyreimbursebill", "9003", "{errcode:'1002'}", false);
        assertEquals(Arrays.asList("V3"), stored("9003"));
    }
}
