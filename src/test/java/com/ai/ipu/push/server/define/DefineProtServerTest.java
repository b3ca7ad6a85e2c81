/*
 * Tests the server's line-based XML protocol, which with "--define.server=define" is served on the
 * MQTT port. Each request is one `<message>` element per line, and the server answers with one
 * reply line carrying a code: 200 when accepted, 403 when the sender is not the account registered
 * on that connection or the key is refused, and 405 for the file type. The first test registers
 * alice, sends text messages, and then triggers the DefineNotifyAll HTTP action, whose broadcast
 * arrives on the same socket. The second test installs an authenticator and shows that a refused
 * registration for an account leaves its session on the first socket. Both tests share one server,
 * started once per class.
 */
package com.ai.ipu.push.server.define;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.TestServer;
import com.ai.ipu.push.server.auth.AuthManager;
import com.ai.ipu.push.server.session.DefaultSessionManager;
import com.ai.ipu.push.server.session.PushSession;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class DefineProtServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start("--define.server=define");
    }

    /**
     * Builds a newline-terminated text message to bob. The server matches the sender element
     * against the account registered on the connection.
     */
    private static String text(String sender) {
        return "<message><type>text</type><mid>2</mid><handleKey>h</handleKey><timestamp>2</timestamp>"
                + "<content>hi</content><receiver>bob</receiver><sender>" + sender + "</sender>"
                + "<title>t</title><format>plain</format></message>\n";
    }

    @Test(timeout = 20000)
    public void registerTextAndNotifyAll() throws Exception {
        // The 5 s read timeout makes a missing reply fail readLine with a SocketTimeoutException
        // instead of hanging until the 20 s test timeout.
        try (Socket socket = new Socket("127.0.0.1", TestServer.mqttPort)) {
            socket.setSoTimeout(5000);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            // register() has no line end, so one is added here; without it the server would not
            // see a complete line.
            out.write(register("alice", "k") + "\n");
            out.flush();
            String registered = in.readLine();
            assertTrue(registered, registered.contains("<type>reply</type>") && registered.contains("<code>200</code>"));
            out.write(text("alice"));
            out.flush();
            // The sender is alice, the account registered on this socket, so the message is
            // accepted.
            assertTrue(in.readLine().contains("<code>200</code>"));
            out.write(text("mallory"));
            out.flush();
            // mallory is not the account registered on this connection, so the server answers 403.
            assertTrue(in.readLine().contains("<code>403</code>"));

            // The action's JSON answer must carry X_STATUS_CODE 1 before the pushed line is read.
            assertTrue(TestServer.action("DefineNotifyAll", "{\"msg\":\"to all\"}").contains("\"X_STATUS_CODE\":1"));
            // The broadcast comes as an ordinary text line addressed to the registered account,
            // alice.
            String notified = in.readLine();
            assertTrue(notified, notified.contains("<type>text</type>") && notified.contains("<content>to all</content>")
                    && notified.contains("<receiver>alice</receiver>"));
        }
    }

    /**
     * Writes one line and reads one reply through a new BufferedReader each call. This works only
     * while every reply is a single line and nothing else is pending, because bytes the discarded
     * reader buffered past that line are lost.
     */
    private static String send(Socket socket, String line) throws Exception {
        socket.getOutputStream().write((line + "\n").getBytes("UTF-8"));
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
    }

    /**
     * The key element is the value the authenticator in the second test receives as the password.
     * No line end is added here.
     */
    private static String register(String account, String key) {
        return "<message><type>register</type><mid>1</mid><handleKey>h</handleKey><timestamp>1</timestamp><key>" + key
                + "</key><account>" + account + "</account><deviceId>d</deviceId><deviceType>android</deviceType>"
                + "<deviceModel>m</deviceModel></message>";
    }

    @Test(timeout = 20000)
    public void registerIsAuthenticatedAndUnknownTypesAreAnswered() throws Exception {
        // Accepts a registration only when its key is "k", so "guess" below is refused.
        AuthManager.registerAuthenticator((channel, clientId, userName, password, payload) -> "k".equals(password));
        try (Socket owner = new Socket("127.0.0.1", TestServer.mqttPort); Socket other = new Socket("127.0.0.1", TestServer.mqttPort)) {
            owner.setSoTimeout(5000);
            other.setSoTimeout(5000);
            assertTrue(send(owner, register("bob", "k")).contains("<code>200</code>"));
            // A second registration of bob with a wrong key, from another socket, is refused.
            assertTrue(send(other, register("bob", "guess")).contains("<code>403</code>"));
            PushSession session = DefaultSessionManager.getInstance().getSession("bob");
            // The session is still bound to the owner: its channel's remote port is the owner
            // socket's local port.
            assertEquals(owner.getLocalPort(), ((InetSocketAddress) session.getChannel().remoteAddress()).getPort());

            // An unsupported message type still gets an answer, with code 405.
            String file = send(other, "<message><type>file</type><mid>3</mid><handleKey>h</handleKey><timestamp>3</timestamp></message>");
            assertTrue(file, file.contains("<code>405</code>"));
            // trim() drops the line end that text() adds, because send() appends its own. mallory
            // is not registered on this socket.
            assertTrue(send(other, text("mallory").trim()).contains("<code>403</code>"));
        }
    }
}
