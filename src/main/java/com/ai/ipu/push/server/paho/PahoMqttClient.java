/*
 * Wraps a Paho MqttClient with fluent setup of connect options, a last-will message and a
 * callback, all applied when connect() builds the underlying client. Setters therefore take effect
 * only on the next connect(). Each connect() creates a fresh MqttClient with in-memory
 * persistence, which lets a callback reconnect by closing and connecting again. The last
 * subscribed topics and QoS levels are remembered: the no-argument subscribe() replays them, and
 * publish() reuses a topic's QoS. Methods that reach mqttClient need connect() first, because the
 * field is null until then.
 */
package com.ai.ipu.push.server.paho;

import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * PAHO客户端简要封装
 */
public class PahoMqttClient {

    private MqttClient mqttClient;

    private String host;

    private String clientId;

    private String[] topics;

    private int[] qos;

    private MqttCallback callback;

    private MqttConnectOptions connOptions;

    private String closeTopic;

    private String closePayload;

    public PahoMqttClient(String host, String clientid) {
        this.host = host.contains("://") ? host : "tcp://" + host;
        this.clientId = clientid;
        connOptions = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions across connections, which is why
        // subscribe() must be replayed after reconnecting.
        connOptions.setCleanSession(true);
        this.setConnectionTimeout(5);
        this.setKeepAliveInterval(60);
    }

    public MqttConnectOptions getConnectOptions() {
        return connOptions;
    }

    public PahoMqttClient setUserName(String userName) {
        connOptions.setUserName(userName);
        return this;
    }

    public PahoMqttClient setPassword(String password) {
        connOptions.setPassword(password.toCharArray());
        return this;
    }

    public PahoMqttClient setConnectionTimeout(int connectionTimeout) {
        connOptions.setConnectionTimeout(connectionTimeout);
        return this;
    }

    public PahoMqttClient setKeepAliveInterval(int keepAliveInterval) {
        connOptions.setKeepAliveInterval(keepAliveInterval);
        return this;
    }

    public PahoMqttClient setWill(String closeTopic, String closePayload) {
        this.closeTopic = closeTopic;
        this.closePayload = closePayload;
        return this;
    }
    
    public PahoMqttClient setCallback(MqttCallback callback) {
        this.callback = callback;
        return this;
    }

    public void connect() throws MqttException {
        mqttClient = new MqttClient(host, clientId, new MemoryPersistence());

        if (closeTopic != null && closePayload != null) {
            // The will goes out at QoS 0 and is retained, so after an unexpected disconnect the
            // broker keeps it on closeTopic for later subscribers.
            connOptions.setWill(mqttClient.getTopic(closeTopic), closePayload.getBytes(), 0, true);
        }
        
        if (callback != null) {
            mqttClient.setCallback(callback);
        }
        
        mqttClient.connect(connOptions);
    }

    public void subscribe(String[] topics, int[] qos) throws MqttException {
        this.topics = topics;
        this.qos = qos;
        mqttClient.subscribe(topics, qos);
    }

    public void subscribe(String[] topics) throws MqttException {
        // New Java int arrays start at zero, so every topic already has QoS 0 before the loop
        // runs.
        int[] qos = new int[topics.length];
        
        for (int i = 0; i < qos.length; i++) {
            qos[i] = 0;
        }
        
        this.subscribe(topics, qos);
    }

    public void subscribe() throws MqttException {
        if (topics != null) {
            this.subscribe(topics, qos);
        }
    }

    public void reconnect() throws MqttException {
        mqttClient.reconnect();
    }

    public void unsubscribe() throws MqttException {
        mqttClient.unsubscribe(topics);
    }

    public void disconnect() throws MqttException {
        mqttClient.disconnect();
    }

    public boolean isConnected() {
        return mqttClient.isConnected();
    }

    public void close() throws MqttException {
        mqttClient.close();
    }

    public void publish(String topic, String content) throws MqttPersistenceException, MqttException {
        MqttMessage message = new MqttMessage(content.getBytes());
        // The QoS comes from the exactly matching subscribed topic. For example, with topics
        // ["a","b"] and qos [0,1], publishing to "b" uses QoS 1. A topic not in the list, or a
        // wildcard match, is sent at QoS 0.
        int idx = topics == null ? -1 : Arrays.asList(topics).indexOf(topic);
        
        if (idx > -1) {
            message.setQos(qos[idx]);
        }
        else {
            message.setQos(0);
        }
        
        mqttClient.publish(topic, message);
    }

}
