/*
 * Handles QoS 1 PUBACKs by deleting the acknowledged message id from a Redis hash kept for each
 * client, obtained from the "ssn" cache. Errors are logged rather than thrown, so acknowledgement
 * handling never fails back to its caller.
 */
package com.ai.ipu.push.server.mqtt.qos.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.push.server.mqtt.qos.IQosProcesser;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

public class DefaultQosProcesser implements IQosProcesser {
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(DefaultQosProcesser.class);

    @Override
    public void monitorAck(Channel channel, MqttPublishMessage publishMessage) throws Exception {
    }

    @Override
    public void responseAck(Channel channel, MqttPubAckMessage publishAckMessage) throws Exception {
        log.info("clientId:" + NettyAttrUtil.takeClientId(channel) + ",messageId:"
                 + publishAckMessage.variableHeader().messageId());
        // The hash key is the client id plus "_qos1", and the field is the decimal message id. For
        // example, client "c1" acking message 42 removes field "42" from hash "c1_qos1".
        String key = NettyAttrUtil.takeClientId(channel) + "_qos1";
        try {
            IRedisCache cache = (IRedisCache) CacheFactory.getCache(CacheFactory.CacheType.redis, "ssn");
            int messageId = publishAckMessage.variableHeader().messageId();
            boolean result = cache.delMapElement(key, new String[]{String.valueOf(messageId)});
            log.debug("clientId:" + NettyAttrUtil.takeClientId(channel) + ",messageId:"
                    + publishAckMessage.variableHeader().messageId() + "从redis中删除状态:" + result);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("clientId:" + NettyAttrUtil.takeClientId(channel) + ",messageId:" + publishAckMessage.variableHeader().messageId() + "处理时出错");
        }

    }
}
