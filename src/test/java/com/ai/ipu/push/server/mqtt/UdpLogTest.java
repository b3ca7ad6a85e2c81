/*
 * Points the server's UDP log at a local datagram socket by writing udpLogHost and udpLogPort into
 * PushConfig before starting the server. It then checks that one client's connect and disconnect
 * each produce a datagram of "##"-separated fields.
 */
package com.ai.ipu.push.server.mqtt;

import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.MqttWire;
import com.ai.ipu.push.server.TestServer;
import com.ai.ipu.push.server.config.PushConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class UdpLogTest {

    /** @return the next datagram of a client; TestServer's port probes log a disconnect without one */
    private static String receive(DatagramSocket socket) throws Exception {
        // The buffer is 2048 bytes, and a longer datagram would be cut. The packet is reused, so
        // getLength gives the length of the latest datagram.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        String text;
        do {
            socket.receive(packet);
            text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
        } while (text.contains("clientId:null"));
        return text;
    }

    @Test(timeout = 20000)
    @SuppressWarnings("unchecked")
    public void connectAndDisconnectEachSendADatagram() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(5000);
            // Each config entry is a map whose "value" key holds the setting as a string.
            Map<String, Object> config = (Map<String, Object>) PushConfig.getConfig();
            config.put("udpLogHost", Collections.singletonMap("value", "127.0.0.1"));
            config.put("udpLogPort", Collections.singletonMap("value", String.valueOf(socket.getLocalPort())));
            // The server is started here, not in @BeforeClass, so the UDP settings are already in
            // place.
            TestServer.start();

            try (MqttWire wire = new MqttWire()) {
                wire.connect(4, "logged", true, "user");
                String connected = receive(socket);
                // The connect datagram carries the event, the client id, and the server's local
                // host and MQTT port, followed by the time.
                assertTrue(connected, connected.startsWith("event:建立连接##clientId:logged##localHost:127.0.0.1##localPort:"
                        + TestServer.mqttPort + "##time:"));
                // The remote port in the datagram is the client socket's local port.
                assertTrue(connected, connected.contains("##remotePort:" + wire.socket.getLocalPort() + "##"));
            }
            String disconnected = receive(socket);
            assertTrue(disconnected, disconnected.startsWith("event:断开连接##clientId:logged##localHost:127.0.0.1##"));
        }
    }
}
