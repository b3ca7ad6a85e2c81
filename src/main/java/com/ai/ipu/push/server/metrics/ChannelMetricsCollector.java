/*
 * Attaches one ChannelMessageMetrics to each Netty channel as a channel attribute and increments
 * its counters. init must run on a channel before any increment call, because each increment reads
 * the attribute and calls it directly. ChannelMetricsHandler does this in channelActive.
 */
package com.ai.ipu.push.server.metrics;

import com.ai.ipu.push.server.metrics.vo.ChannelMessageMetrics;

import io.netty.channel.Channel;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

/**
 * netty的channel级别的监控
 * 
 *
 */
public class ChannelMetricsCollector
{
    /**
     * AttributeKey.valueOf returns the same key for the same name, so every channel stores its
     * counters under this one key.
     */
    private final static AttributeKey<ChannelMessageMetrics> ATTR_KEY_MSG_METRICS = AttributeKey.valueOf("MsgMetrics");

    public static void init(Channel channel)
    {
        Attribute<ChannelMessageMetrics> attr = channel.attr(ATTR_KEY_MSG_METRICS);
        // Calling init again replaces the counters with a fresh, zeroed object.
        attr.set(new ChannelMessageMetrics());
    }

    /**
     * 监控read
     * 
     * @param channel
     */
    public static void incrementRead(Channel channel)
    {
        ChannelMessageMetrics metrics = channel.attr(ATTR_KEY_MSG_METRICS).get();
        metrics.incrementRead();
    }

    /**
     * 监控write
     * 
     * @param channel
     */
    public static void incrementWrite(Channel channel)
    {
        ChannelMessageMetrics metrics = channel.attr(ATTR_KEY_MSG_METRICS).get();
        metrics.incrementWrite();
    }

    /**
     * 监控业务read
     * 
     * @param channel
     */
    public static void incrementBizRead(Channel channel)
    {
        ChannelMessageMetrics metrics = channel.attr(ATTR_KEY_MSG_METRICS).get();
        metrics.incrementBizRead();
    }

    /**
     * 监控业务write
     * 
     * @param channel
     */
    public static void incrementBizWrite(Channel channel)
    {
        ChannelMessageMetrics metrics = channel.attr(ATTR_KEY_MSG_METRICS).get();
        metrics.incrementBizWrite();
    }
}
