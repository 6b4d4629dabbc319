// Stand-in for the host platform: the message queue; delivers each published message at once to
// the consumer that the classpath files mq/queues.xml name for its queue.
package kd.bos.mq;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MQFactory {

    private static final String CONFIG_RESOURCE = "mq/queues.xml";
    private static final int MAX_DELIVERIES = 10;
    private static final Log LOG = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();

    private Map<String, String> consumerClasses;
    private final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            private boolean closed;

            @Override
            public void publish(Object body) {
                if (closed) {
                    throw new KDException(new ErrorCode("mq.closed", "publisher of queue %s is closed"), queue);
                }
                // The consumer runs inside publish, so publish returns only once the message is
                // acked, discarded or dropped after its last try, and a consumer that publishes
                // again nests a delivery. A broker would return as soon as the message is queued.
                deliver(region, queue, body);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    /**
     * Delivers on the publishing thread; a denied (or failed) delivery is repeated with
     * resend=true, as a broker redelivers; ack or discard (or no answer) ends it.
     */
    private void deliver(String region, String queue, Object body) {
        MessageConsumer consumer = consumer(region, queue);
        String messageId = UUID.randomUUID().toString();
        boolean resend = false;
        for (int i = 0; i < MAX_DELIVERIES; i++) {
            Acker acker = new Acker();
            try {
                consumer.onMessage(body, messageId, resend, acker);
            } catch (RuntimeException e) {
                LOG.error("consumer of " + queue + " failed on message " + messageId, e);
                acker.deny(messageId);
            }
            if (!"deny".equals(acker.outcome)) {
                return;
            }
            resend = true;
        }
        LOG.warn("message {} of queue {} dropped after {} deliveries", messageId, queue, MAX_DELIVERIES);
    }

    /** Records how the consumer settled one delivery. */
    private static final class Acker implements MessageAcker {
        private String outcome;

        @Override
        public void ack(String messageId) {
            outcome = "ack";
        }

        @Override
        public void deny(String messageId) {
            outcome = "deny";
        }

        @Override
        public void discard(String messageId) {
            outcome = "discard";
        }
    }

    /** The queue's consumer: mq/queues.xml holds region elements with queue elements (name, consumer). */
    private MessageConsumer consumer(String region, String queue) {
        String key = region + "/" + queue;
        String className = consumerClasses().get(key);
        if (className == null) {
            throw new KDException(new ErrorCode("mq.noconsumer", "no consumer configured for queue %s in region %s"),
                    queue, region);
        }
        return consumers.computeIfAbsent(key, k -> {
            try {
                return (MessageConsumer) Class.forName(className).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDException(e, new ErrorCode("mq.consumer", "cannot create consumer %s"), className);
            }
        });
    }

    private synchronized Map<String, String> consumerClasses() {
        if (consumerClasses == null) {
            Map<String, String> map = new HashMap<>();
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                Enumeration<URL> urls = (loader != null ? loader : MQFactory.class.getClassLoader())
                        .getResources(CONFIG_RESOURCE);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        NodeList regions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                                .getElementsByTagName("region");
                        for (int r = 0; r < regions.getLength(); r++) {
                            Element region = (Element) regions.item(r);
                            NodeList queues = region.getElementsByTagName("queue");
                            for (int q = 0; q < queues.getLength(); q++) {
                                Element queue = (Element) queues.item(q);
                                map.put(region.getAttribute("name") + "/" + queue.getAttribute("name"),
                                        queue.getAttribute("consumer"));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new KDException(e, new ErrorCode("mq.config", "cannot read %s"), CONFIG_RESOURCE);
            }
            consumerClasses = map;
        }
        return consumerClasses;
    }
}
