package com.ai.ipu.basic.net.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Stand-in for ipu-basic's UdpUtil.
 */
public class UdpUtil {

    /**
     * Sends the text as one UTF-8 datagram.
     */
    public static void send(String host, int port, String text) throws Exception {
        byte[] bytes = text.getBytes("UTF-8");
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), port));
        }
    }
}
