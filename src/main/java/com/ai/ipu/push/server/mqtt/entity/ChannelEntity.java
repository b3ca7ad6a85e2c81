/*
 * Holds one client's connection together with the topics it subscribed to and the QoS it asked for
 * on each. addTopic and removeTopic also update the shared TopicEntity held by MqttEntityManager,
 * so the client-to-topic and topic-to-channel links change together.
 */
package com.ai.ipu.push.server.mqtt.entity;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.internal.ConcurrentSet;

import java.util.HashMap;
import java.util.Map;

/**
 * 客户端通道信息
 *
 */
public class ChannelEntity {

	private final String clientId;

	private final Channel channel;

	private final ConcurrentSet<TopicEntity> topics = new ConcurrentSet<TopicEntity>();

	/**
	 * Keyed by topic name; subscribing again to the same topic overwrites the earlier QoS.
	 */
	private final Map<String, MqttQoS> qosMap = new HashMap<>(); 

	public ChannelEntity(String clientId, Channel channel) {
		this.clientId = clientId;
		this.channel = channel;
	}

	public String getClientId() {
		return clientId;
	}

	public Channel getChannel() {
		return channel;
	}

	public void addTopic(String topic, MqttQoS qos) {
		// The lookup returns null for a topic that is not yet in the manager's map, so the topic
		// must be registered first, as registerTopic does before calling this.
		TopicEntity topicEntity = MqttEntityManager.getTopicEntity(topic);
		topicEntity.addChannel(this.channel);
		topics.add(topicEntity);
		qosMap.put(topic, qos);
	}

	public void removeTopic(String topic) {
		TopicEntity topicEntity = MqttEntityManager.getTopicEntity(topic);
		topicEntity.removeChannel(this.channel);
		topics.remove(topicEntity);
		qosMap.remove(topic);
	}

	public ConcurrentSet<TopicEntity> getTopics() {
		return topics;
	}
	
	public MqttQoS getQos(String topic) {
		return qosMap.get(topic);
	}
}
