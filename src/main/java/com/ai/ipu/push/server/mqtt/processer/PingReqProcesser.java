/*
 * Answers each PINGREQ with the PINGRESP that NettyMqttUtil builds from the request, logging the
 * channel only when logging is enabled; it keeps no state of its own.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

import org.apache.log4j.Logger;

/**
 * 心跳包处理
 */
public class PingReqProcesser implements IMqttProcesser {
    protected final Logger logger = Logger.getLogger(PingReqProcesser.class);

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
        Channel channel = ctx.channel();
        if (PushConfig.getEnableLog()) {
            logger.debug("Channel[" + channel + "]接收到心跳包~");
        }
        return NettyMqttUtil.getMqttPingRespMessage(message);
    }

}
