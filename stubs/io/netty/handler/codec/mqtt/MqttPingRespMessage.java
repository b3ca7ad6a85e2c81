package io.netty.handler.codec.mqtt;

/**
 * Stand-in for the PINGRESP message class of the netty build this project was written against;
 * no served netty release holds it.
 */
public final class MqttPingRespMessage extends MqttMessage {

    public MqttPingRespMessage(MqttFixedHeader mqttFixedHeader) {
        super(mqttFixedHeader);
    }
}
