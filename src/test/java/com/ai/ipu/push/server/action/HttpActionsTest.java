/*
 * Exercises the HTTP push actions against a running PushServer, using MQTT clients as receivers.
 * It covers publishing to all, by id and by topic, managing a client's subscriptions, error
 * answers, POST bodies, and release of the request buffer in the handler. Answers are JSON with
 * X_STATUS_CODE 1 for success or -1 for failure. A publish to all arrives on topic "all", and a
 * publish by id arrives on a topic equal to the client id.
 */
package com.ai.ipu.push.server.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.MqttWire;
import com.ai.ipu.push.server.TestServer;
import com.ai.ipu.push.server.TestServer.Client;
import com.ai.ipu.push.server.http.handler.NettyHttpSeverHandler;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

public class HttpActionsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /**
     * Requires success and returns the parsed answer for further checks. The raw answer becomes
     * the assertion message.
     */
    private static JSONObject action(String name, String data) throws Exception {
        JSONObject answer = JSON.parseObject(TestServer.action(name, data));
        assertEquals(answer.toString(), 1, answer.getIntValue("X_STATUS_CODE"));
        return answer;
    }

    /**
     * An error needs status -1 and an X_RESULT_INFO that contains the given fragment.
     */
    private static void assertError(String answer, String info) {
        JSONObject error = JSON.parseObject(answer);
        assertEquals(-1, error.getIntValue("X_STATUS_CODE"));
        assertTrue(error.toString(), error.getString("X_RESULT_INFO").contains(info));
    }

    @Test(timeout = 20000)
    public void publishAllAndById() throws Exception {
        Client one = new Client("one");
        Client two = new Client("two");
        action("PublishAll", "{\"msg\":\"to all\"}");
        assertEquals("all:to all", one.next());
        assertEquals("all:to all", two.next());
        action("PublishById", "{\"clientId\":\"two\",\"msg\":\"to two\"}");
        assertEquals("two:to two", two.next());
        // An unknown client still answers with status 1, with the reason given in msg. The later
        // isEmpty check shows that messages addressed to two never reached one.
        assertTrue(action("PublishById", "{\"clientId\":\"nobody\",\"msg\":\"x\"}").getString("msg").contains("[nobody]客户端不存在"));
        assertTrue(one.received.isEmpty());
        one.disconnect();
        two.disconnect();
    }

    @Test(timeout = 20000)
    public void publishByTopicSendsAtEachSubscribersQos() throws Exception {
        // Raw wires let the test read the exact header byte of each PUBLISH. Both wires connect at
        // level 4 with user name "user" and no password, and each subscribes at a different QoS.
        try (MqttWire atLeastOnce = new MqttWire(); MqttWire atMostOnce = new MqttWire()) {
            atLeastOnce.connect(4, "q1", true, "user");
            atMostOnce.connect(4, "q0", true, "user");
            atLeastOnce.subscribe(1, "mixed", 1);
            atMostOnce.subscribe(1, "mixed", 0);
            assertEquals(MqttWire.SUBACK, atLeastOnce.read()[0]);
            assertEquals(MqttWire.SUBACK, atMostOnce.read()[0]);
            action("PublishByTopic", "{\"topic\":\"mixed\",\"msg\":\"m\"}");
            // 0x30 | 1 << 1 is 0x32, meaning QoS 1. The other subscriber must get a plain 0x30, so
            // each delivery follows the QoS that subscriber asked for.
            assertEquals(MqttWire.PUBLISH | 1 << 1, atLeastOnce.read()[0]);
            assertEquals(MqttWire.PUBLISH, atMostOnce.read()[0]);
        }
    }

    @Test(timeout = 20000)
    public void subscribeQueryAndUnsubscribeById() throws Exception {
        Client client = new Client("managed");
        // qos is passed by name. topics is returned as a single string, which is "" once nothing
        // remains.
        assertTrue(action("SubscribeById", "{\"clientId\":\"managed\",\"topic\":\"added\",\"qos\":\"AT_MOST_ONCE\"}")
                .getString("X_RESULT_INFO").contains("订阅主题成功"));
        assertEquals("added", action("QueryTopicById", "{\"clientId\":\"managed\"}").getString("topics"));
        action("PublishByTopic", "{\"topic\":\"added\",\"msg\":\"pushed\"}");
        assertEquals("added:pushed", client.next());
        action("UnsubscribeById", "{\"clientId\":\"managed\",\"topic\":\"added\"}");
        assertEquals("", action("QueryTopicById", "{\"clientId\":\"managed\"}").getString("topics"));
        // A client that is not connected still gets status 1 for subscribe and query, with the
        // reason given in X_RESULT_INFO.
        assertTrue(action("SubscribeById", "{\"clientId\":\"absent\",\"topic\":\"t\",\"qos\":\"AT_MOST_ONCE\"}")
                .getString("X_RESULT_INFO").contains("客户端无连接状态"));
        assertTrue(action("QueryTopicById", "{\"clientId\":\"absent\"}").getString("X_RESULT_INFO").contains("客户端无连接状态"));
        client.disconnect();
    }

    @Test(timeout = 20000)
    public void errorsAnswerStatusMinusOne() throws Exception {
        // A missing action parameter, an unconfigured action, data that is not JSON, and a missing
        // client id each answer -1 with their own message.
        assertError(TestServer.get("data=%7B%7D"), "action缺失");
        assertError(TestServer.action("NoSuchAction", "{}"), "[NoSuchAction]数据接口配置异常");
        assertError(TestServer.action("PublishAll", "not json"), "异常错误");
        assertError(TestServer.action("QueryTopicById", "{}"), "客户端ID为空");
    }

    @Test(timeout = 20000)
    public void postedFormIsAnsweredLikeAGet() throws Exception {
        // setDoOutput turns the request into a POST. The body is the same form a GET carries in
        // its query, sent without URL encoding, and the handler must read the parameters from it.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + TestServer.httpPort + "/").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write("action=PublishAll&data={\"msg\":\"posted\"}".getBytes("UTF-8"));
        }
        // The "\\A" delimiter makes Scanner return the whole stream as one token.
        String answer = new java.util.Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals(1, JSON.parseObject(answer).getIntValue("X_STATUS_CODE"));
    }

    @Test
    public void requestBodyIsReleased() {
        // Feeds a request head, then a last-content part holding the body, the way the HTTP codec
        // delivers them, without any network. A reference count of 0 proves the handler released
        // the body even though the action is unknown; finishAndReleaseAll frees whatever was
        // written out.
        EmbeddedChannel channel = new EmbeddedChannel(new NettyHttpSeverHandler());
        ByteBuf body = Unpooled.copiedBuffer("action=NoSuchAction&data={}", CharsetUtil.UTF_8);
        channel.writeInbound(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/"));
        channel.writeInbound(new DefaultLastHttpContent(body));
        assertEquals(0, body.refCnt());
        channel.finishAndReleaseAll();
    }
}
