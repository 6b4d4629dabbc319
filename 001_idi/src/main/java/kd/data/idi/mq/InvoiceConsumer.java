/*
 * Consumes invoice messages. Each map body may first delete the bill's earlier idi_invoice rows;
 * its data string is then parsed into invoice objects, which are saved before the message is
 * acknowledged.
 */
package kd.data.idi.mq;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.InvoiceParser;

public class InvoiceConsumer implements MessageConsumer {

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker messageAcker) {
        try {
            SchemaExecutorLogger.info(String.valueOf(body));
            if(!(body instanceof Map)) {
                // A body that is not a map fails here and goes through the same deny or discard
                // handling as any other failure.
                throw new KDBizException("unsupport param type:" + body.getClass().getName());
            }
            @SuppressWarnings("rawtypes")
            Map dataMap = (Map)body;
            String billId = (String)dataMap.get("billId");
            String dataStr = (String)dataMap.get("dataStr");
            // A missing needDelete entry parses as false, so nothing is deleted.
            boolean needDelete = Boolean.parseBoolean((String)dataMap.get("needDelete"));
            //删除原数据
            if(needDelete) {
                DeleteServiceHelper.delete("idi_invoice", new QFilter[] {new QFilter("billid", "in", billId)});
            }
            List<DynamicObject> invoiceDataList = InvoiceParser.parseInvoiceResult(dataStr, billId);
            SaveServiceHelper.save(invoiceDataList.toArray(new DynamicObject[0]));
            // 记得ACK消息（对消息进行确认）
            messageAcker.ack(messageId);
        } catch (Throwable e ) {
            SchemaExecutorLogger.error("invoice message " + messageId + " failed, resend=" + resend, e);
            // Every failure is logged. A message that was already a redelivery is discarded, while
            // a first delivery is denied so that it can be delivered again.
            if (resend) {
                messageAcker.discard(messageId);
            } else {
                // 拒绝消息，告知broker稍候重发
                messageAcker.deny(messageId);
            }
        }
    }

}
