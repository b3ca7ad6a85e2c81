package com.ai.ipu.push.server.define;

import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.TestServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class DefineProtServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start("--define.server=define");
    }

    private static String text(String sender) {
        return "<message><type>text</type><mid>2</mid><handleKey>h</handleKey><timestamp>2</timestamp>"
                + "<content>hi</content><receiver>bob</receiver><sender>" + sender + "</sender>"
                + "<title>t</title><format>plain</format></message>\n";
    }

    @Test(timeout = 20000)
    public void registerTextAndNotifyAll() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", TestServer.mqttPort)) {
            socket.setSoTimeout(5000);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out.write("<message><type>register</type><mid>1</mid><handleKey>h</handleKey><timestamp>1</timestamp>"
                    + "<key>k</key><account>alice</account><deviceId>d</deviceId><deviceType>android</deviceType>"
                    + "<deviceModel>m</deviceModel></message>\n");
            out.flush();
            String registered = in.readLine();
            assertTrue(registered, registered.contains("<type>reply</type>") && registered.contains("<code>200</code>"));
            out.write(text("alice"));
            out.flush();
            assertTrue(in.readLine().contains("<code>200</code>"));
            out.write(text("mallory"));
            out.flush();
            assertTrue(in.readLine().contains("<code>403</code>"));

            assertTrue(TestServer.action("DefineNotifyAll", "{\"msg\":\"to all\"}").contains("\"X_STATUS_CODE\":1"));
            String notified = in.readLine();
            assertTrue(notified, notified.contains("<type>text</type>") && notified.contains("<content>to all</content>")
                    && notified.contains("<receiver>alice</receiver>"));
        }
    }
}
