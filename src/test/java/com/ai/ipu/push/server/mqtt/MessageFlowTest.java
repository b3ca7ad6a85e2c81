/*
 * Checks what happens to MQTT messages after CONNECT. Subscriptions and unsubscriptions update
 * MqttEntityManager's topic and QoS registry. Publishes are routed to topic responses, and a QoS 1
 * PUBACK is sent unless the topic's action config has isflush false. A DISCONNECT releases the
 * client's channel entity and its topics. Only the publish test reaches into static state, the
 * default topic response and the configsMap, and it restores stdout in a finally block.
 */
package com.ai.ipu.push.server.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.MqttWire;
import com.ai.ipu.push.server.TestServer;
import com.ai.ipu.push.server.config.AbstractConfig;
import com.ai.ipu.push.server.config.TopicActionConfig;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.topic.TopicResponseManager;
import com.ai.ipu.push.server.topic.impl.DefaultTopicResponse;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessageFlowTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /**
     * Returns an open wire whose CONNACK was accepted; the caller closes it.
     */
    private static MqttWire connected(String clientId) throws Exception {
        MqttWire wire = new MqttWire();
        assertArrayEquals(new int[] {MqttWire.CONNACK, 0, 0}, wire.connect(4, clientId, true, "user"));
        return wire;
    }

    @Test(timeout = 20000)
    public void subscribeAndUnsubscribeFollowTheRegistry() throws Exception {
        try (MqttWire wire = connected("sub")) {
            // The packet id bytes 0 and 1 make id 1. Topic "a" is requested at QoS 1 and "b" at
            // QoS 0.
            wire.send(MqttWire.SUBSCRIBE, new byte[] {0, 1}, MqttWire.str("a"), new byte[] {1}, MqttWire.str("b"), new byte[] {0});
            // The SUBACK echoes packet id 1, then the granted QoS per topic in order: 1, 0.
            assertArrayEquals(new int[] {MqttWire.SUBACK, 0, 1, 1, 0}, wire.read());
            assertEquals(MqttQoS.AT_LEAST_ONCE, MqttEntityManager.getQos("sub", "a"));
            assertEquals(1, MqttEntityManager.getTopicEntity("b").getChannels().size());

            wire.send(MqttWire.UNSUBSCRIBE, new byte[] {0, 2}, MqttWire.str("a"));
            assertArrayEquals(new int[] {MqttWire.UNSUBACK, 0, 2}, wire.read());
            // After its only subscriber leaves, topic "a" has no entity at all, while "b" keeps
            // its channel.
            assertNull(MqttEntityManager.getTopicEntity("a"));
            assertEquals(1, MqttEntityManager.getTopicEntity("b").getChannels().size());
        }
    }

    @Test(timeout = 20000)
    @SuppressWarnings("unchecked")
    public void publishGoesToTheTopicResponseAndQos1IsAcknowledgedUnlessNotFlushed() throws Exception {
        List<String> byDefault = new CopyOnWriteArrayList<String>();
        // Topics without a configured response go to this default, which records "topic:payload".
        TopicResponseManager.setDefaultTopicResponse((topic, channel, msg) ->
                byDefault.add(topic + ":" + NettyMqttUtil.transByteBufToString(msg.payload())));
        // Called once so that configsMap holds a TopicActionConfig map, which the cast below
        // edits.
        TopicActionConfig.isFlush("define");
        Field configs = AbstractConfig.class.getDeclaredField("configsMap");
        configs.setAccessible(true);
        Map<String, Object> quiet = new HashMap<String, Object>();
        quiet.put("class", DefaultTopicResponse.class.getName());
        quiet.put("isflush", "false");
        ((Map<String, Object>) ((Map<String, ?>) configs.get(null)).get("TopicActionConfig")).put("quiet", quiet);
        int received = MqttEntityManager.getMessageCounter().getReceiveCount();
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures stdout to see the line the "define" response prints.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try (MqttWire wire = connected("publisher")) {
            // Arguments are topic, QoS, packet id and payload. QoS 0 gets no PUBACK.
            wire.publish("plain", 0, 0, "p0");
            wire.publish("plain", 1, 7, "p1");
            assertArrayEquals(new int[] {MqttWire.PUBACK, 0, 7}, wire.read());
            // "define-x" does not reach the default response; a response that prints its payload
            // handles it, and it is still acknowledged.
            wire.publish("define-x", 1, 8, "d1");
            assertArrayEquals(new int[] {MqttWire.PUBACK, 0, 8}, wire.read());
            wire.publish("quiet", 1, 9, "q1");
            // PINGREQ is a marker: if the next frame is PINGRESP, no PUBACK was sent for packet 9.
            wire.send(MqttWire.PINGREQ);
            assertArrayEquals("no PUBACK for an isflush=false topic", new int[] {MqttWire.PINGRESP}, wire.read());
        } finally {
            System.setOut(stdout);
        }
        // Only the two "plain" messages reached the recorded default; q1 went to the
        // DefaultTopicResponse configured for "quiet".
        assertEquals("[plain:p0, plain:p1]", byDefault.toString());
        assertTrue(printed.toString("UTF-8").contains("DefineTopicResponse参数:d1"));
        // The receive counter grows by all four publishes, whichever response handled them.
        assertEquals(received + 4, MqttEntityManager.getMessageCounter().getReceiveCount().intValue());
    }

    @Test(timeout = 20000)
    public void pingThenDisconnectReleasesTheClient() throws Exception {
        try (MqttWire wire = connected("leaving")) {
            wire.subscribe(1, "farewell", 0);
            assertEquals(MqttWire.SUBACK, wire.read()[0]);
            wire.send(MqttWire.PINGREQ);
            assertArrayEquals(new int[] {MqttWire.PINGRESP}, wire.read());
            wire.send(MqttWire.DISCONNECT);
            assertTrue(wire.closedByServer());
        }
        // Release after DISCONNECT is asynchronous, so the test waits. Topic "farewell" had only
        // this client, so its entity goes too.
        assertTrue(TestServer.waitFor(() -> MqttEntityManager.getChannelEntity("leaving") == null));
        assertNull(MqttEntityManager.getTopicEntity("farewell"));
    }
}
