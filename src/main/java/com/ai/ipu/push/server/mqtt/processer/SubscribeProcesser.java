/*
 * Handles an MQTT SUBSCRIBE by registering the sending channel under each requested topic filter
 * in MqttEntityManager, then builds a SUBACK for the caller to send. The granted QoS list is
 * filled in the same loop as the registrations. Its order therefore matches the order of the
 * subscriptions in the request, and the client pairs each result with its filter by that position.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.entity.TopicEntity;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class SubscribeProcesser implements IMqttProcesser {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(SubscribeProcesser.class);

    @Override
    public MqttMessage process(ChannelHandlerContext ctx, MqttMessage message) {
        Channel channel = ctx.channel();
        MqttSubscribeMessage msg = (MqttSubscribeMessage) message;

        List<MqttTopicSubscription> topicFilters = msg.payload().topicSubscriptions();

        List<Integer> grantedQoSLevels = new ArrayList<>(topicFilters.size());
        if (topicFilters != null) {
            for (MqttTopicSubscription topicSubscription : topicFilters) {
                // Each filter is granted exactly the QoS the client asked for; nothing is
                // downgraded here.
                grantedQoSLevels.add(topicSubscription.qualityOfService().value());

                String topic = topicSubscription.topicName();
                // The requested QoS is stored with the channel, so the shared topic table keeps it
                // for each subscriber.
                MqttEntityManager.registerTopic(channel, topic, topicSubscription.qualityOfService());
            }
        }

        MqttSubAckPayload payload = new MqttSubAckPayload(grantedQoSLevels);
        // The topic map is read only so its size can go into the log line below.
        ConcurrentMap<String, TopicEntity> topicMap = MqttEntityManager.getTopicEntitys();
        if (PushConfig.getEnableLog()) {
            log.info("###12###" + IpUtil.getLocalHost(channel) + ":" + IpUtil.getLocalPort(channel) + "###"
                     + topicMap.size() + "###" + System.currentTimeMillis());
        }
        // The request is passed along with the payload because, under MQTT, a SUBACK must carry
        // the same packet id as the SUBSCRIBE it answers.
        MqttSubAckMessage subAckMessage = NettyMqttUtil.createMqttSubAckMessage(msg, payload);

        return subAckMessage;
    }

}
