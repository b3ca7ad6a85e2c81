/*
 * Maps MQTT message types to their handlers. processers is filled once in the static block with
 * seven handlers and then wrapped unmodifiable, so a lookup for any other type, such as PUBREL,
 * returns null. defineProcessers starts empty and is filled only through registerDefineProcesser.
 */
package com.ai.ipu.push.server.mqtt.processer;

import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MqttProcesserManager {
	private final static Map<MqttMessageType, IMqttProcesser> processers;
	/**
	 * A plain HashMap; registering a second processer for the same type replaces the earlier one.
	 */
	private final static Map<MqttMessageType, IMqttDefineProcesser> defineProcessers = new HashMap<MqttMessageType, IMqttDefineProcesser>(7);

	public static IMqttProcesser getProcesser(MqttMessageType type) {
		return processers.get(type);
	}

	public static IMqttDefineProcesser getDefineProcesser(MqttMessageType type) {
		return defineProcessers.get(type);
	}

	public static void registerDefineProcesser(MqttMessageType type, IMqttDefineProcesser defineProcesser) {
		defineProcessers.put(type, defineProcesser);
	}

	static {
		Map<MqttMessageType, IMqttProcesser> map = new HashMap<MqttMessageType, IMqttProcesser>(7);
		map.put(MqttMessageType.CONNECT, new ConnectProcesser());
		map.put(MqttMessageType.PUBLISH, new PublishProcesser());
		map.put(MqttMessageType.SUBSCRIBE, new SubscribeProcesser());
		map.put(MqttMessageType.UNSUBSCRIBE, new UnsubscribeProcesser());
		map.put(MqttMessageType.PINGREQ, new PingReqProcesser());
		map.put(MqttMessageType.DISCONNECT, new DisconnectProcesser());
		map.put(MqttMessageType.PUBACK, new PublishAckProcesser());
		processers = Collections.unmodifiableMap(map);
	}

}
