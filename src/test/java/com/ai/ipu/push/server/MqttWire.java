/*
 * Test helper that speaks raw MQTT over a socket to the test server's MQTT port, so tests can send
 * exact packets and inspect exact replies such as QoS bits. send() builds a packet from a header
 * byte, a variable-length remaining-length field and the concatenated body parts, and read()
 * reverses that. Per MQTT, connect() has to come first on a new wire. Reads time out after 5
 * seconds.
 */
package com.ai.ipu.push.server;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 测试用：在MQTT端口上按字节收发报文
 */
public class MqttWire implements Closeable {
    /**
     * Each constant is the full first byte of a fixed header, including any required flag bits.
     * SUBSCRIBE and UNSUBSCRIBE must carry flags 0010, which is why they are 0x82 and 0xA2.
     */
    public static final int CONNACK = 0x20, PUBLISH = 0x30, PUBACK = 0x40, SUBSCRIBE = 0x82, SUBACK = 0x90,
            UNSUBSCRIBE = 0xA2, UNSUBACK = 0xB0, PINGREQ = 0xC0, PINGRESP = 0xD0, DISCONNECT = 0xE0;

    public final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    public MqttWire() throws IOException {
        socket = new Socket("127.0.0.1", TestServer.mqttPort);
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /**
     * Produces an MQTT string: a two-byte big-endian length, then the UTF-8 bytes. For example,
     * "news" becomes 00 04 followed by four bytes.
     */
    public static byte[] str(String s) throws IOException {
        byte[] bytes = s.getBytes("UTF-8");
        return concat(new byte[] {(byte) (bytes.length >> 8), (byte) bytes.length}, bytes);
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            buf.write(part, 0, part.length);
        }
        return buf.toByteArray();
    }

    /**
     * The remaining length is written 7 bits per byte, lowest group first, with the top bit set
     * when another byte follows. For example, 200 becomes 0xC8 0x01: 200 & 0x7F is 72, ORed with
     * 0x80 gives 0xC8, then 200 >> 7 is 1. The do-while writes 0x00 for an empty body.
     */
    public void send(int header, byte[]... parts) throws IOException {
        byte[] body = concat(parts);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(header);
        int length = body.length;
        do {
            packet.write((length > 127 ? 0x80 : 0) | (length & 0x7F));
            length >>= 7;
        } while (length > 0);
        packet.write(body, 0, body.length);
        out.write(packet.toByteArray());
        out.flush();
    }

    /** @return the packet's first byte followed by its body; null when the server closed the connection */
    public int[] read() throws IOException {
        // End of stream before a header byte means the server closed cleanly, reported as null. A
        // close in the middle of a packet surfaces instead as EOFException from readUnsignedByte.
        int header = in.read();
        if (header < 0) {
            return null;
        }
        int length = 0;
        // b starts at 0x80 so the loop runs at least once. Each byte adds its low 7 bits at the
        // next shift, until a byte has its top bit clear; for example, 0xC8 0x01 gives 72 + (1 <<
        // 7) = 200.
        for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
            b = in.readUnsignedByte();
            length |= (b & 0x7F) << shift;
        }
        // Values are unsigned bytes, and index 0 holds the whole header byte, so type and flags
        // can be compared against the constants directly.
        int[] packet = new int[length + 1];
        packet[0] = header;
        for (int i = 1; i <= length; i++) {
            packet[i] = in.readUnsignedByte();
        }
        return packet;
    }

    /** @return true when the server closed the connection, reading past anything it sent before */
    public boolean closedByServer() throws IOException {
        // Drains packets until the end of the stream; an EOF in mid-packet also counts as closed.
        // A read timeout is not an EOFException, so it propagates and a connection still open
        // fails the caller.
        try {
            while (read() != null) {
                // skip
            }
            return true;
        } catch (EOFException e) {
            return true;
        }
    }

    /** Sends CONNECT; user name null for none. @return the CONNACK packet, or null when the server closed */
    public int[] connect(int level, String clientId, boolean cleanSession, String userName) throws IOException {
        // The flags set clean session (0x02) and user name present (0x80). No password or will
        // flag is ever set, so the payload is the client id followed by the optional user name.
        int flags = (cleanSession ? 0x02 : 0) | (userName != null ? 0x80 : 0);
        // Level 3 uses the protocol name "MQIsdp" and any other level uses "MQTT". The last two
        // bytes set a keep-alive of 60 seconds.
        send(0x10, str(level == 3 ? "MQIsdp" : "MQTT"), new byte[] {(byte) level, (byte) flags, 0, 60}, str(clientId),
                userName != null ? str(userName) : new byte[0]);
        return read();
    }

    public void subscribe(int packetId, String topic, int qos) throws IOException {
        // The packet id is written as a zero high byte and one low byte, so ids above 255 lose
        // their upper bits. The trailing byte is the requested QoS.
        send(SUBSCRIBE, new byte[] {0, (byte) packetId}, str(topic), new byte[] {(byte) qos});
    }

    public void publish(String topic, int qos, int packetId, String payload) throws IOException {
        // QoS goes into bits 1 and 2 of the header. A packet id is written only when QoS is above
        // 0, as MQTT requires.
        send(PUBLISH | qos << 1, str(topic), qos > 0 ? new byte[] {0, (byte) packetId} : new byte[0], payload.getBytes("UTF-8"));
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
