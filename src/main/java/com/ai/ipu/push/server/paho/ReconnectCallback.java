/*
 * MqttCallback that prints arriving messages. When the connection is lost, it rebuilds the
 * connection through the wrapper and restores its subscriptions.
 */
package com.ai.ipu.push.server.paho;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class ReconnectCallback implements MqttCallback {
    private PahoMqttClient mqttClient;

    public ReconnectCallback(PahoMqttClient mqttClient) {
        this.mqttClient = mqttClient;
    }

    public void connectionLost(Throwable cause) {
        System.out.println("服务端主动断开连接，触发重连逻辑");
        System.err.println("连接重连信息:" + cause.getMessage());

        try {
            // Closing frees the old client. connect() then builds a new MqttClient with the same
            // options, will and this callback, and subscribe() replays the last topics and QoS
            // that the clean session dropped.
            mqttClient.close();
            mqttClient.connect();
            mqttClient.subscribe();
        } catch (Exception e) {
            // A failed attempt is only printed, and no further retry follows.
            System.err.println("连接重连异常:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 消息到达的回调方法
     */
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        System.out.println("接收消息主题:" + topic);
        System.out.println("接收消息质量:" + message.getQos());
        System.out.println("接收消息内容:" + new String(message.getPayload()));
    }

    public void deliveryComplete(IMqttDeliveryToken token) {
        System.out.println("交付完成：" + token.isComplete());
    }
}
