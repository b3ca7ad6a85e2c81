/*
 * Checks two extension points of the MQTT pipeline. An INettyHandlerEvent registered with
 * EventManager sees a channel's active, read, write and inactive callbacks, while
 * ServerMetricsCollector counts open channels and all channels ever opened. A define processer
 * registered for PINGREQ is called before processing through doStart, whose false result stops the
 * message, and after it through doEnd with the reply. The hooks are static registrations, so each
 * test leaves its own hook set when it ends.
 */
package com.ai.ipu.push.server.metrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.MqttWire;
import com.ai.ipu.push.server.TestServer;
import com.ai.ipu.push.server.event.EventManager;
import com.ai.ipu.push.server.event.INettyHandlerEvent;
import com.ai.ipu.push.server.mqtt.processer.AbstractDefineProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExtensionHooksTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test(timeout = 20000)
    public void handlerEventSeesChannelEventsAndMetricsCountChannels() throws Exception {
        // Waits for channels left by earlier tests or by TestServer's port probes to close, so the
        // open count starts at zero.
        assertTrue(TestServer.waitFor(() -> ServerMetricsCollector.countChannel() == 0));
        final List<String> events = new CopyOnWriteArrayList<String>();
        // Callbacks run on Netty threads, hence the CopyOnWriteArrayList. Reads and writes are
        // cast to MqttMessage because this pipeline carries decoded MQTT messages.
        EventManager.registerNettyHandlerEvent(new INettyHandlerEvent() {
            public void channelActive(ChannelHandlerContext ctx) {
                events.add("active");
            }

            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                events.add("read " + ((MqttMessage) msg).fixedHeader().messageType());
            }

            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                events.add("write " + ((MqttMessage) msg).fixedHeader().messageType());
            }

            public void channelInactive(ChannelHandlerContext ctx) {
                events.add("inactive");
            }

            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                events.add("exception");
            }
        });
        // countChannelAll is cumulative, so it is compared as a difference from this snapshot,
        // unlike countChannel, which counts open channels.
        long all = ServerMetricsCollector.countChannelAll();
        try (MqttWire wire = new MqttWire()) {
            wire.connect(4, "watched", true, "user");
            // connect() has returned the CONNACK here, so the server has already counted the
            // channel.
            assertEquals(1, ServerMetricsCollector.countChannel());
            assertEquals(all + 1, ServerMetricsCollector.countChannelAll());
        }
        assertTrue(TestServer.waitFor(() -> ServerMetricsCollector.countChannel() == 0));
        // "inactive" arrives asynchronously after the client closes, so the exact list is checked
        // only once it is present.
        assertTrue(TestServer.waitFor(() -> events.contains("inactive")));
        // Shows that the CONNACK passes through the write hook and that nothing else was read or
        // written for this connection.
        assertEquals("[active, read CONNECT, write CONNACK, inactive]", events.toString());
        assertTrue(!MetricsManager.takeStartDate().after(new Date()));
        // Resets the hook with null after the checks.
        EventManager.registerNettyHandlerEvent(null);
    }

    @Test(timeout = 20000)
    public void defineProcesserWrapsProcessingAndCanStopIt() throws Exception {
        final List<String> calls = new CopyOnWriteArrayList<String>();
        // A one-element array lets the anonymous processer read a flag the test changes later. It
        // starts false, so the first PINGREQ is stopped.
        final boolean[] proceed = {false};
        MqttProcesserManager.registerDefineProcesser(MqttMessageType.PINGREQ, new AbstractDefineProcesser() {
            @Override
            public boolean doStart(ChannelHandlerContext ctx, MqttMessage msg) {
                calls.add("start");
                return proceed[0];
            }

            @Override
            public void doEnd(ChannelHandlerContext ctx, MqttMessage msg, MqttMessage ackMessage) {
                calls.add("end " + ackMessage.fixedHeader().messageType());
            }
        });
        try (MqttWire wire = new MqttWire()) {
            wire.connect(4, "wrapped", true, "user");
            wire.send(MqttWire.PINGREQ);
            // A stopped ping gets no reply, so a SUBSCRIBE is sent after it. If the next frame is
            // a SUBACK, no PINGRESP came in between.
            wire.subscribe(1, "after", 0);
            assertEquals("PINGREQ stopped by doStart", MqttWire.SUBACK, wire.read()[0]);
            proceed[0] = true;
            wire.send(MqttWire.PINGREQ);
            assertArrayEquals(new int[] {MqttWire.PINGRESP}, wire.read());
        }
        // doEnd may run after the PINGRESP has been written, so the test waits for the third call.
        assertTrue(TestServer.waitFor(() -> calls.size() == 3));
        // The stopped ping gets no doEnd; only the second ping gets one, with its PINGRESP.
        assertEquals("[start, start, end PINGRESP]", calls.toString());
    }
}
