// Stand-in for the host platform: a queue's consumer, named in an MQ configuration file.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
