package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * 基于协议之上扩展
 */
public interface IMqttDefineProcesser {
    /**
     * 执行之前做验证
     * @param ctx
     * @param msg
     * @return
     */
    public boolean doStart(ChannelHandlerContext ctx, MqttMessage msg);

    /**
     * 执行之中，做处理
     * @param ctx
     * @param msg
     * @param ackMessage
     * @return
     */
    public boolean doProcesser(ChannelHandlerContext ctx, MqttMessage msg,MqttMessage ackMessage);

    /**
     * 执行之后做处理
     * @param ctx
     * @param msg
     * @param ackMessage
     */
    public void doEnd(ChannelHandlerContext ctx, MqttMessage msg,MqttMessage ackMessage);
}
