/*
 * End-to-end checks against a PushServer started once for the class. One test publishes through
 * the HTTP action and expects an MQTT subscriber to receive it. The other passes bad command lines
 * to PushServer.start and counts the failures it logs.
 */
package com.ai.ipu.push.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

public class PushServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test(timeout = 20000)
    public void subscriberReceivesPublishByTopic() throws Exception {
        TestServer.Client client = new TestServer.Client("subscriber");
        client.subscribe(new String[] {"news"});
        // X_STATUS_CODE 1 in the JSON answer marks success. Delivery to the subscriber is then
        // awaited for up to 5 seconds as a "topic:payload" string.
        String answer = TestServer.action("PublishByTopic", "{\"topic\":\"news\",\"msg\":\"hello\"}");
        assertTrue(answer, answer.contains("\"X_STATUS_CODE\":1"));
        assertEquals("news:hello", client.next());
        client.disconnect();
    }

    @Test(timeout = 20000)
    public void missingOrBadPortsAreLoggedAndStartNothing() {
        StringWriter logged = new StringWriter();
        Logger.getLogger(PushServer.class).addAppender(new WriterAppender(new SimpleLayout(), logged));
        // Three bad command lines: no arguments, no HTTP port, and an out-of-range MQTT port.
        // Between them they must log "启动失败" five times, including at least once the message for
        // missing arguments.
        PushServer.start(new String[0]);
        PushServer.start(new String[] {"--mqtt.port=1883"});
        PushServer.start(new String[] {"--mqtt.port=70000", "--http.port=8080"});
        assertTrue(logged.toString(), logged.toString().contains("启动失败:无启动参数."));
        assertEquals(logged.toString(), 5, logged.toString().split("启动失败").length - 1);
    }
}
