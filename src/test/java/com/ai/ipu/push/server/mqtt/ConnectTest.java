/*
 * Checks the CONNACK the server returns for MQTT CONNECT packets: accepted connections,
 * session-present, a server-made client id, and refusals for a missing user name, an unsupported
 * protocol level, and an empty id without clean session. A host listed in PushConfig's limit hosts
 * skips the user-name check. A registered authenticator decides from the user name and password.
 * Each case uses its own short-lived connection, and any global change is undone in a finally
 * block.
 */
package com.ai.ipu.push.server.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.MqttWire;
import com.ai.ipu.push.server.TestServer;
import com.ai.ipu.push.server.auth.AuthManager;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.DefineServerManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectTest {
    /**
     * Each CONNACK is compared as [packet type, session-present flag, return code]. The MQTT 3.1.1
     * return codes are 0 accepted, 1 unacceptable protocol version, 2 identifier rejected and 4
     * bad user name or password.
     */
    private static final int[] ACCEPTED = {MqttWire.CONNACK, 0, 0};
    private static final int[] SESSION_PRESENT = {MqttWire.CONNACK, 1, 0};
    private static final int[] BAD_PROTOCOL = {MqttWire.CONNACK, 0, 1};
    private static final int[] ID_REJECTED = {MqttWire.CONNACK, 0, 2};
    private static final int[] BAD_USER = {MqttWire.CONNACK, 0, 4};

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /** @return the CONNACK; for a refusal also checks that the server closes the connection */
    private static int[] connect(int level, String clientId, boolean cleanSession, String userName) throws Exception {
        try (MqttWire wire = new MqttWire()) {
            int[] connAck = wire.connect(level, clientId, cleanSession, userName);
            // A nonzero return code is a refusal, after which the server must also close the
            // socket.
            if (connAck != null && connAck[2] != 0) {
                assertTrue(wire.closedByServer());
            }
            return connAck;
        }
    }

    @Test(timeout = 20000)
    public void acceptsAUserNameWithSessionPresentFromCleanSession() throws Exception {
        assertArrayEquals(ACCEPTED, connect(4, "clean", true, "user"));
        // Level 3 with cleanSession false gets a CONNACK with session-present 1; level 4 with
        // cleanSession true gets 0.
        assertArrayEquals(SESSION_PRESENT, connect(3, "kept", false, "user"));
        try (MqttWire wire = new MqttWire()) {
            assertArrayEquals(ACCEPTED, wire.connect(4, "", true, "user"));
            // Waits until this connection is the only registered channel entity, so the one key
            // read next is the id the server made for the empty client id.
            assertTrue(TestServer.waitFor(() -> MqttEntityManager.getChannelEntitys().size() == 1));
            String madeId = MqttEntityManager.getChannelEntitys().keySet().iterator().next();
            // The made id must be 32 lowercase hex characters.
            assertTrue(madeId, madeId.matches("[0-9a-f]{32}"));
        }
    }

    @Test(timeout = 20000)
    public void refusals() throws Exception {
        // A null or empty user name gets return code 4.
        assertArrayEquals(BAD_USER, connect(4, "anonymous", true, null));
        assertArrayEquals(BAD_USER, connect(4, "empty", true, ""));
        // Level 5 (MQTT 5) is answered with code 1.
        assertArrayEquals(BAD_PROTOCOL, connect(5, "mqtt5", true, "user"));
        // An empty id is accepted only with clean session; without it the code is 2.
        assertArrayEquals(ID_REJECTED, connect(4, "", false, "user"));
    }

    @Test(timeout = 20000)
    public void limitHostSkipsTheUserNameCheck() throws Exception {
        // getLimitHosts returns the list the server consults, so adding to it takes effect at
        // once. The finally block clears the whole list, so it has to start empty.
        List<Map<String, String>> limitHosts = PushConfig.getLimitHosts();
        limitHosts.add(Collections.singletonMap("host", "127.0.0.1"));
        try {
            // A null user name is accepted because the connection comes from the listed 127.0.0.1.
            assertArrayEquals(ACCEPTED, connect(4, "trusted", true, null));
        } finally {
            limitHosts.clear();
        }
    }

    @Test(timeout = 20000)
    public void registeredAuthenticatorDecides() throws Exception {
        DefineServerManager.registerAuthenticator((channel, clientId, userName, password, payload) ->
                "admin".equals(userName) && "pw".equals(password));
        try {
            // The user name is present, but the authenticator refuses it, so the code is 4.
            assertArrayEquals(BAD_USER, connect(4, "guest", true, "guest"));
            try (MqttWire wire = new MqttWire()) {
                // A hand-built CONNECT (type 0x10): protocol "MQTT", level 4, and flags 0xC2 =
                // user name 0x80 + password 0x40 + clean session 0x02. The keep-alive bytes 0 and
                // 60 give 60 seconds. The payload is client id "admin", user name "admin" and
                // password "pw".
                wire.send(0x10, MqttWire.str("MQTT"), new byte[] {4, (byte) 0xC2, 0, 60}, MqttWire.str("admin"),
                        MqttWire.str("admin"), MqttWire.str("pw"));
                assertArrayEquals(ACCEPTED, wire.read());
            }
        } finally {
            AuthManager.registerAuthenticator(null);
        }
    }
}
