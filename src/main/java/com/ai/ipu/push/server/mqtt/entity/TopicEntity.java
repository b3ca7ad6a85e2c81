/*
 * Holds one topic name together with the channels subscribed to it. The concurrent set allows
 * subscriptions to be added and removed from different threads, and adding the same channel twice
 * keeps a single entry.
 */
package com.ai.ipu.push.server.mqtt.entity;

import io.netty.channel.Channel;
import io.netty.util.internal.ConcurrentSet;

/**
 * 主题信息，及订阅该主题的通道
 *
 */
public class TopicEntity {

	private final String topic;

	private final ConcurrentSet<Channel> channels = new ConcurrentSet<Channel>();

	public TopicEntity(String topic) {
		this.topic = topic;
	}

	public String getTopic() {
		return topic;
	}

	/**
	 * Returns the live set itself, so callers see later additions and removals.
	 */
	public ConcurrentSet<Channel> getChannels() {
		return channels;
	}

	public void addChannel(Channel channel) {
		channels.add(channel);
	}

	public void removeChannel(Channel channel) {
		channels.remove(channel);
	}
}
