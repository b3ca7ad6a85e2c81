/*
 * Starts PushServer.main on a daemon thread with freshly chosen MQTT and HTTP ports, and waits
 * until both ports accept connections. The ports are kept in static fields that every helper
 * reads. action() and get() send HTTP GETs, and Client is a connected MQTT client that queues each
 * message it receives as "topic:payload". A second start() would replace the ports seen by all
 * helpers.
 */
package com.ai.ipu.push.server;

import com.ai.ipu.push.server.paho.PahoMqttClient;
import com.ai.ipu.push.server.paho.ReceiveCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * 测试用：在后台线程按命令行参数启动PushServer(每个测试JVM一个)，并提供HTTP与MQTT客户端
 */
public class TestServer {
    public static int mqttPort;
    public static int httpPort;

    public static void start(String... extraArgs) throws Exception {
        mqttPort = freePort();
        httpPort = freePort();
        final String[] args = new String[extraArgs.length + 2];
        args[0] = "--mqtt.port=" + mqttPort;
        args[1] = "--http.port=" + httpPort;
        System.arraycopy(extraArgs, 0, args, 2, extraArgs.length);
        // The thread is a daemon, so a server that blocks while serving does not keep the test JVM
        // alive.
        Thread thread = new Thread(() -> PushServer.main(args));
        thread.setDaemon(true);
        thread.start();
        // Each wait gives up after about 10 seconds.
        waitForPort(mqttPort);
        waitForPort(httpPort);
    }

    /**
     * Port 0 lets the system pick an unused port. The socket is closed on return so that the
     * server can bind that number.
     */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void waitForPort(int port) throws Exception {
        // Tries up to 100 connects, 100 ms apart, and returns at the first success. A refused
        // connection is caught and retried.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("port " + port + " not listening");
    }

    /** GET action=NAME&data=JSON on the HTTP port */
    public static String action(String name, String data) throws Exception {
        // Only data is URL-encoded; the action name is sent as given.
        return get("action=" + name + "&data=" + URLEncoder.encode(data, "UTF-8"));
    }

    public static String get(String query) throws Exception {
        // getInputStream throws for 4xx and 5xx statuses, so an error body reaches the caller only
        // when the server answers with a success status.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/?" + query).openConnection();
        conn.setReadTimeout(5000);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** A PahoMqttClient with a user name and password, connected, that records what it receives */
    public static class Client extends PahoMqttClient {
        public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

        public Client(String clientId) throws Exception {
            super("127.0.0.1:" + mqttPort, clientId);
            setUserName("user").setPassword("secret");
            setCallback(new ReceiveCallback(this) {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    received.add(topic + ":" + new String(message.getPayload(), "UTF-8"));
                }
            });
            connect();
        }

        public String next() throws InterruptedException {
            // Returns null after 5 seconds without a message, so comparing the result fails the
            // test instead of blocking it.
            return received.poll(5, TimeUnit.SECONDS);
        }
    }

    /** Waits up to 5 s for the condition */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms. The condition is checked once more after the loop, so
        // the result reflects its latest state.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
