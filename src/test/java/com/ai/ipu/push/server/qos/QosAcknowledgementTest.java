/*
 * Checks that the client's PUBACK for a QoS 1 push removes the acknowledged message id from the
 * client's pending map. The map is kept under "<clientId>_qos1" in the redis-type "ssn" cache, and
 * other entries stay.
 */
package com.ai.ipu.push.server.qos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.push.server.TestServer;
import com.ai.ipu.push.server.TestServer.Client;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.IpUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class QosAcknowledgementTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test(timeout = 20000)
    public void clientsPubAckRemovesTheMessageIdFromTheSsnCache() throws Exception {
        Client client = new Client("acker");
        client.subscribe(new String[] {"alerts"}, new int[] {1});
        // a QoS 1 push carries the client's port as its message id
        String messageId = String.valueOf(IpUtil.getRemotePort(MqttEntityManager.getChannelEntity("acker").getChannel()));
        // The pending map holds the id the push will use, plus an unrelated id "1". Only the
        // acknowledged id should go.
        Map<String, String> pending = new ConcurrentHashMap<String, String>();
        pending.put(messageId, "alert");
        pending.put("1", "older");
        // The cache key is the client id followed by "_qos1".
        CacheFactory.getCache(CacheFactory.CacheType.redis, "ssn").put("acker_qos1", pending);

        TestServer.action("PublishByTopic", "{\"topic\":\"alerts\",\"msg\":\"alert\"}");
        // next() returns the received message as "topic:payload".
        assertEquals("alerts:alert", client.next());
        // Removal follows the client's PUBACK asynchronously, so the test waits for it.
        assertTrue(TestServer.waitFor(() -> !pending.containsKey(messageId)));
        assertEquals("{1=older}", pending.toString());
        client.disconnect();
    }
}
