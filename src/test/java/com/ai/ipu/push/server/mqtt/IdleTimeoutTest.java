/*
 * Sets NettyServerConfig's private static CHANNEL_IDLE_TIMEOUT to "1" through reflection before
 * starting the server. It then checks that a connection which goes quiet after its CONNACK is
 * closed by the server within 4 seconds.
 */
package com.ai.ipu.push.server.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.MqttWire;
import com.ai.ipu.push.server.TestServer;
import com.ai.ipu.push.server.config.NettyServerConfig;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class IdleTimeoutTest {

    @BeforeClass
    public static void startWithAOneSecondIdleTimeout() throws Exception {
        Field idleTimeout = NettyServerConfig.class.getDeclaredField("CHANNEL_IDLE_TIMEOUT");
        idleTimeout.setAccessible(true);
        // This must come before TestServer.start, so that the server is built with the short
        // timeout. The field holds a string, so a string is set.
        idleTimeout.set(null, "1");
        TestServer.start();
    }

    @Test(timeout = 20000)
    public void idleChannelIsClosed() throws Exception {
        try (MqttWire wire = new MqttWire()) {
            assertEquals(MqttWire.CONNACK, wire.connect(4, "idle", true, "user")[0]);
            long connected = System.currentTimeMillis();
            // Nothing is sent after the CONNACK, so only the idle timeout can close the socket.
            assertTrue(wire.closedByServer());
            // The 4000 ms bound leaves slack above the one-second timeout.
            assertTrue(System.currentTimeMillis() - connected < 4000);
        }
    }
}
