/*
 * Keeps the server-wide registry of connected clients by client id, of topics with their
 * subscribed channels, and one shared message counter. Clients register on connect, then subscribe
 * through registerTopic, which creates the topic entry on first use before ChannelEntity.addTopic
 * links both sides. Unregistering a client or a topic removes the channel from each affected
 * TopicEntity and drops topics left with no channels. Four of the five mutators are synchronized
 * on the class; registerClienId is not.
 */
package com.ai.ipu.push.server.mqtt.entity;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.internal.ConcurrentSet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * MQTT消息通道管理
 */

public class MqttEntityManager {

	// 存放订阅客户端
	private final static ConcurrentMap<String, ChannelEntity> channelEntitysMap = new ConcurrentHashMap<>(
	        1000000, 0.9F, 256);

	/**
	 * Maps a topic name to its TopicEntity, sized like the client map.
	 */
	private final static ConcurrentMap<String, TopicEntity> topicEntitysMap = new ConcurrentHashMap<>(
	        1000000, 0.9F, 256);
	
	/**
	 * One counter shared by every connection handled in this process.
	 */
	private volatile static MessageCounter messageCounter = new MessageCounter();

	/**
	 * A null client id or channel is ignored. When the same client id connects again, the old
	 * entry and all its subscriptions are removed and replaced by a fresh entity with no topics,
	 * so the client must subscribe again.
	 */
	public static void registerClienId(String clientId, Channel channel) {
		if ( (channel == null) ||
			 clientId == null ) {
			return;
		}
		
		ChannelEntity channelEntity = channelEntitysMap.get(clientId);
		if (channelEntity == null) {
			channelEntity = new ChannelEntity(clientId, channel);
		} else {
			// The old entry is removed and its channel detached from every topic before the new
			// entity is put.
			unregisterClientId(channelEntity.getClientId());
			channelEntity = new ChannelEntity(clientId, channel);
		}
		channelEntitysMap.put(clientId, channelEntity);
	}

	public static synchronized void unregisterClientId(String clientId) {
		if (clientId == null) {
			return;
		}
		ChannelEntity channelEntity = channelEntitysMap.remove(clientId);
		if(channelEntity == null) {
			return;
		}
		ConcurrentSet<TopicEntity> topicEntitys = channelEntity.getTopics();
		// Detaches the channel from each topic it was on and drops any topic that now has no
		// channels left.
		for (TopicEntity te : topicEntitys) {
			te.removeChannel(channelEntity.getChannel());
			if (te.getChannels().isEmpty()) {
				topicEntitysMap.remove(te.getTopic());
			}
		}
	}
	
	/**
	 * Used when a channel closes: the entry is removed only if it is still bound to this channel,
	 * compared by the long text of the channel id. A stale channel that closes after a reconnect
	 * therefore cannot evict the newer session. The channel must not be null.
	 */
	public static synchronized void unregisterClientId(String clientId, Channel channel) {
		if (clientId == null) {
			return;
		}
		
		ChannelEntity oldChannelEntity = channelEntitysMap.get(clientId);
		if(oldChannelEntity == null) {
			return;
		}
		Channel oldChannel = oldChannelEntity.getChannel();
		if(oldChannel == null || !oldChannel.id().asLongText().equals(channel.id().asLongText())) {
			//已有ClientId挂在另一个channel上
			return;
		}
		
		ChannelEntity channelEntity = channelEntitysMap.remove(clientId);
		if(channelEntity == null) {
			return;
		}
		ConcurrentSet<TopicEntity> topicEntitys = channelEntity.getTopics();
		for (TopicEntity te : topicEntitys) {
			te.removeChannel(channelEntity.getChannel());
			if (te.getChannels().isEmpty()) {
				topicEntitysMap.remove(te.getTopic());
			}
		}
	}

	public static synchronized void registerTopic(Channel channel, String topic, MqttQoS qos) {
		if (channel == null || topic == null) {
			return;
		}
		// The client id is read from the channel's attributes. If no entity is registered under
		// it, the failure is logged with the MQTT port and nothing changes.
		String clientId = NettyAttrUtil.takeClientId(channel);

		ChannelEntity channelEntity = channelEntitysMap.get(clientId);
		if (channelEntity == null) {
			IpuUtility.error(MqttServer.getMqttPort() + " " + clientId + "客户端订阅主题" + topic + "失败");
			return;
		}

		// The topic entry is created before addTopic, because ChannelEntity.addTopic looks the
		// topic up in this map.
		TopicEntity topicEntity = topicEntitysMap.get(topic);
		if (topicEntity == null) {
			topicEntity = new TopicEntity(topic);
			topicEntitysMap.put(topic, topicEntity);
		}
		channelEntity.addTopic(topic, qos);
	}

	public static synchronized void unregisterTopic(Channel channel, String topic) {
		if (channel == null || topic == null) {
			return;
		}

		String clientId = NettyAttrUtil.takeClientId(channel);

		ChannelEntity channelEntity = channelEntitysMap.get(clientId);
		if (channelEntity == null) {
			IpuUtility.error(MqttServer.getMqttPort() + " " + clientId + "客户端取消主题" + topic + "失败");
			return;
		}

		// Unsubscribing from an unknown topic returns without touching the client's QoS map.
		TopicEntity topicEntity = topicEntitysMap.get(topic);
		if (topicEntity == null) {
			return;
		}

		channelEntity.removeTopic(topic);
		// Removes the topic once its last channel is gone, which keeps the topic map free of empty
		// entries.
		if (topicEntity.getChannels().isEmpty()) {
			topicEntitysMap.remove(topic);
		}
	}

	/**
	 * 方法概述： 获取channelEntity
	 *
	 * @param clientId
	 * @return
	 */
	public static ChannelEntity getChannelEntity(String clientId) {
		return channelEntitysMap.get(clientId);
	}

	/**
	 * 方法概述： 获取topicEntity
	 *
	 * @param topic
	 * @return
	 */
	public static TopicEntity getTopicEntity(String topic) {
		return topicEntitysMap.get(topic);
	}

	/**
	 * An unknown client defaults to AT_MOST_ONCE. A known client that never subscribed to the
	 * topic gets null from its QoS map.
	 */
	public static MqttQoS getQos(String clientId, String topic) {
		ChannelEntity channelEntity = channelEntitysMap.get(clientId);
		if (channelEntity == null) {
			return MqttQoS.AT_MOST_ONCE;
		}
		return channelEntity.getQos(topic);
	}

	/**
	 * Returns the live registry map itself, so callers see later changes and can modify it
	 * directly.
	 */
	public static ConcurrentMap<String, ChannelEntity> getChannelEntitys() {
		return channelEntitysMap;
	}
	
	public static ConcurrentMap<String, TopicEntity> getTopicEntitys() {
		return topicEntitysMap;
	}

	/**
	 * 方法概述： 获取消息计数器
	 *
	 * @return
	 */
	public static MessageCounter getMessageCounter() {
		return messageCounter;
	}
}
