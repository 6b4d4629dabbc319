/*
 * Publishes invoice save requests as a string map whose keys billId, dataStr and needDelete match
 * the keys InvoiceConsumer reads.
 */
package kd.data.idi.mq;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class IDIMqMessagePublisher {

    public static void sendSaveInvoiceAction(String billType, String billId, String dataText, boolean needDelete){
        Map<String, String> paramMap = new HashMap<>(3);
        paramMap.put("billType", billType);
        paramMap.put("billId", billId);
        paramMap.put("dataStr", dataText);
        // Sent as text because the consumer reads it back with Boolean.parseBoolean.
        paramMap.put("needDelete", String.valueOf(needDelete));

        publishMessage("kd.data.idi.mq.invoice_queue", paramMap);
    }

    public static void publishMessage(String queueName, Object messageBody) {
        MessagePublisher pub = MQFactory.get().createSimplePublisher("data", queueName);
        try {
            pub.publish(messageBody);
        } finally {
            // Closed in finally so the publisher is released even when publish throws.
            pub.close();
        }
    }

}
