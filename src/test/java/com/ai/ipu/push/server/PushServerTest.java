package com.ai.ipu.push.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        String answer = TestServer.action("PublishByTopic", "{\"topic\":\"news\",\"msg\":\"hello\"}");
        assertTrue(answer, answer.contains("\"X_STATUS_CODE\":1"));
        assertEquals("news:hello", client.next());
        client.disconnect();
    }
}
