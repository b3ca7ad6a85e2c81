/*
 * Handles a client's PUBACK by deleting the acknowledged message from a per-client Redis hash in
 * the "ssn" cache and logging the result. Cache failures are logged and swallowed, not thrown.
 */
package com.ai.ipu.push.server.qos.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.push.server.qos.IQosReceiveResponse;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;

/**
 * 处理客户端对qos1消息回应的PUBACK，从redis中删除对应的消息
 *
 */
public class DefaultQosReceiveResponse implements IQosReceiveResponse {
    protected static final transient ILogger log = IpuLoggerFactory.createLogger(DefaultQosReceiveResponse.class);

    @Override
    public void doResponse(Channel channel, MqttPubAckMessage pubAckMessage) throws Exception {
        log.info("clientId:" + NettyAttrUtil.takeClientId(channel) + ",messageId:" + pubAckMessage.variableHeader().messageId());
        // The hash key is the client id plus "_qos1", so client "abc" maps to "abc_qos1".
        String key = NettyAttrUtil.takeClientId(channel) + "_qos1";
        try {
            IRedisCache cache = (IRedisCache) CacheFactory.getCache(CacheFactory.CacheType.redis, "ssn");
            // The MQTT message id is used as a decimal string field, so id 42 removes field "42";
            // result reports whether the delete succeeded.
            boolean result = cache.delMapElement(key, new String[] {String.valueOf(pubAckMessage.variableHeader().messageId())});
            log.debug("clientId:" + NettyAttrUtil.takeClientId(channel) + ",messageId:" + pubAckMessage.variableHeader().messageId() + "从redis中删除" + result);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("clientId:" + NettyAttrUtil.takeClientId(channel) + ",messageId:" + pubAckMessage.variableHeader().messageId() + "处理时出错");
        }
    }
}
