/*
 * Drives the server with the Eclipse Paho client. The first test checks that a topic the client
 * subscribed to is published at the subscribed QoS, and others at QoS 0. The second test drops a
 * client through the DisconnectById HTTP action and checks that ReconnectCallback connects again
 * and renews its subscription, so a later PublishByTopic still reaches it.
 */
package com.ai.ipu.push.server.paho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.TestServer;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.entity.TopicEntity;
import com.ai.ipu.push.server.topic.TopicResponseManager;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.BeforeClass;
import org.junit.Test;

public class PahoMqttClientTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test(timeout = 20000)
    public void publishesAtTheSubscribedQos() throws Exception {
        BlockingQueue<String> atServer = new LinkedBlockingQueue<String>();
        // Records "topic:QoS:payload" for each publish the server receives.
        TopicResponseManager.setDefaultTopicResponse((topic, channel, msg) -> atServer.add(topic + ":"
                + msg.fixedHeader().qosLevel().value() + ":" + NettyMqttUtil.transByteBufToString(msg.payload())));
        TestServer.Client client = new TestServer.Client("publishing");
        // "echo" is subscribed at QoS 1, so the client's publish to it goes out at QoS 1, while
        // "other" goes at 0.
        client.subscribe(new String[] {"echo"}, new int[] {1});
        client.publish("echo", "up");
        client.publish("other", "up0");
        assertEquals("echo:1:up", atServer.poll(5, TimeUnit.SECONDS));
        assertEquals("other:0:up0", atServer.poll(5, TimeUnit.SECONDS));
        client.disconnect();
    }

    @Test(timeout = 30000)
    public void reconnectCallbackConnectsAndSubscribesAgain() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        // A user name is set because the server refuses a connection without one.
        PahoMqttClient client = new PahoMqttClient("127.0.0.1:" + TestServer.mqttPort, "returning")
                .setUserName("user").setPassword("secret");
        // The callback overrides only messageArrived, keeping ReconnectCallback's handling of a
        // lost connection.
        client.setCallback(new ReconnectCallback(client) {
            @Override
            public void messageArrived(String topic, MqttMessage message) {
                received.add(topic + ":" + new String(message.getPayload()));
            }
        });
        client.connect();
        client.subscribe(new String[] {"again"});

        // Keeps the server-side channel from before the drop, to tell the new connection apart
        // from it.
        Channel dropped = MqttEntityManager.getChannelEntity("returning").getChannel();
        TestServer.action("DisconnectById", "{\"client_id\":\"returning\"}");
        // Passes once "again" has a subscriber that is not the dropped channel, that is, once the
        // renewed subscription arrived on a new connection.
        assertTrue(TestServer.waitFor(() -> {
            TopicEntity topic = MqttEntityManager.getTopicEntity("again");
            return topic != null && !topic.getChannels().isEmpty() && !topic.getChannels().contains(dropped);
        }));
        assertTrue(!dropped.isActive());
        assertTrue(client.isConnected());
        // The push must reach the reconnected client through its renewed subscription.
        TestServer.action("PublishByTopic", "{\"topic\":\"again\",\"msg\":\"welcome back\"}");
        assertEquals("again:welcome back", received.poll(5, TimeUnit.SECONDS));
        client.disconnect();
    }
}
