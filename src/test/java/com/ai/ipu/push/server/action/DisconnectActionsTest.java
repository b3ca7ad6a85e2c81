/*
 * Runs the three HTTP disconnect actions in turn against live MQTT clients: by topic, by client
 * id, and for everyone. After each one it checks that only the named clients lost both their
 * connection and their server-side channel record.
 */
package com.ai.ipu.push.server.action;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.TestServer;
import com.ai.ipu.push.server.TestServer.Client;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class DisconnectActionsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /**
     * Both conditions are awaited for up to 5 seconds, because the server closes channels and
     * removes records on its own threads after the HTTP answer.
     */
    private static void assertDropped(Client client, String clientId) throws Exception {
        assertTrue(clientId + " still connected", TestServer.waitFor(() -> !client.isConnected()));
        assertTrue(TestServer.waitFor(() -> MqttEntityManager.getChannelEntity(clientId) == null));
    }

    @Test(timeout = 30000)
    public void eachActionDisconnectsOnlyTheClientsItNames() throws Exception {
        Client a = new Client("a");
        a.subscribe(new String[] {"t1"});
        Client b = new Client("b");
        b.subscribe(new String[] {"t1"});
        Client c = new Client("c");
        c.subscribe(new String[] {"t2"});
        Client d = new Client("d");

        // a and b subscribe to t1, c to t2, and d to nothing. Disconnecting t1 must drop a and b
        // only, and must also remove the t1 topic record.
        assertTrue(TestServer.action("DisconnectByTopic", "{\"topic\":\"t1\"}").contains("\"X_STATUS_CODE\":1"));
        assertDropped(a, "a");
        assertDropped(b, "b");
        assertNull(MqttEntityManager.getTopicEntity("t1"));
        assertTrue(c.isConnected() && d.isConnected());

        assertTrue(TestServer.action("DisconnectById", "{\"client_id\":\"c\"}").contains("\"X_STATUS_CODE\":1"));
        assertDropped(c, "c");
        assertTrue(d.isConnected());
        // An unknown client id still answers with success.
        assertTrue(TestServer.action("DisconnectById", "{\"client_id\":\"gone\"}").contains("\"X_STATUS_CODE\":1"));

        // d has no subscription and is still connected, so only DisconnectAll can reach it.
        assertTrue(TestServer.action("DisconnectAll", "{}").contains("\"X_STATUS_CODE\":1"));
        assertDropped(d, "d");
    }
}
