/*
 * Wraps a RocketMQ producer that publishes JSON strings as UTF-8 messages. The single instance is
 * built eagerly when the class loads, and its constructor configures and starts the producer from
 * config keys; if starting throws MQClientException, only the stack trace is printed and the
 * instance is still handed out. The two short send overloads read topic and tag from config on
 * every call and delegate to the four-argument send, which sends asynchronously and logs the
 * broker outcome in a callback. close shuts the producer down.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.util.SystemMessage;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.message.Message;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendToMQHandler {
    private final static Logger log = LoggerFactory.getLogger(SendToMQHandler.class);

    private DefaultMQProducer producer;

    private static SendToMQHandler instance = new SendToMQHandler();

    public static SendToMQHandler getInstance(){
        return instance;
    }

    private SendToMQHandler() {
        this.initConnect();
        log.info("SenderToMQ start succ");
    }


    private void initConnect() {
        try {
            log.info("initConnect mq start");
            producer = new DefaultMQProducer(SystemMessage.getString("producerGroup"));
            producer.setNamesrvAddr(SystemMessage.getString("name_server")); //设置NameServer地址
            producer.setInstanceName(SystemMessage.getString("producer_Instance"));
            producer.setHeartbeatBrokerInterval(60000);//1分钟发一次心跳
            // Caps a message body at 1024 * 1024 * 2 = 2,097,152 bytes.
            producer.setMaxMessageSize(1024 * 1024 * 2);
            producer.start();
            log.info("initConnect succ");
        }catch (MQClientException e) {
            e.printStackTrace();
        }
    }

    public boolean send(String json){
        String tag = SystemMessage.getString("tag");
        String topic = SystemMessage.getString("topic");
        return send(json,topic,tag,"");
    }

    public boolean send(String json,String keys){
        String tag = SystemMessage.getString("tag");
        String topic = SystemMessage.getString("topic");
        return send(json,topic,tag,keys);
    }

    /**
     * key is only written into the log lines; it is not set on the Message, and the short
     * overloads pass "" when no key is given.
     */
    public boolean send(String json,String topic,String tag,String key) {

        try {

            Message msg = new Message(topic, tag, json.getBytes(StandardCharsets.UTF_8));

            // Taken before the asynchronous send, so the logged duration runs until the broker
            // result reaches the callback.
            final long begin = System.currentTimeMillis();
            SendCallback sendCallback = new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    long duration = System.currentTimeMillis() - begin;
                    log.info(topic + "," + key + "(" + duration + "ms)");
                }
                @Override
                public void onException(Throwable e) {
                    log.info(topic + "," + key + ",false");
                    log.warn("Exception:" + e.getMessage(), e);
                    log.error("json_not_send:" + json);
                }
            };
            producer.send(msg, sendCallback);

        } catch (Exception e) {
            // Only failures raised before hand-off land here, for example a null json failing in
            // getBytes; the payload is logged and false is returned.
            log.warn("Exception:" + e.getMessage(), e);
            log.error("json_not_send:" + json);
            return false;
        }

        // true once the send is handed over; a later failure only reaches the callback.
        return true;
    }


    public void close(){
        producer.shutdown();
    }

}
