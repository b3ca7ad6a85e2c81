package com.ai.ipu.push.mgmt;

import com.ai.ipu.push.server.util.NettyHttpUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Stand-in for the push management server, another program that commands the push servers and is
 * not rebuilt here. It only answers the registration call that RegisterServer makes: a form POST of
 * action=RegisterPushServer and data={server_register_key, host, mqttPort, httpPort}. The answer's
 * X_RESULTCODE is 0 when server_register_key is the key this stand-in was started with, -1 otherwise.
 * Each registration is printed.
 *
 * Start: java com.ai.ipu.push.mgmt.PushMgmtServer PORT REGISTER_KEY (listens on 127.0.0.1)
 */
public class PushMgmtServer {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
    }

    public static HttpServer start(int port, final String registerKey) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            Map<String, String> form = NettyHttpUtil.parseQuery("/?" + body.toString("UTF-8"));
            IData result = new DataMap();
            if ("RegisterPushServer".equals(form.get("action")) && form.get("data") != null) {
                IData data = new DataMap(form.get("data"));
                boolean accepted = registerKey.equals(data.getString("server_register_key"));
                System.out.println("RegisterPushServer " + (accepted ? "accepted" : "refused") + ": " + data);
                result.put("X_RESULTCODE", accepted ? 0 : -1);
                result.put("X_RESULTINFO", accepted ? "registered" : "wrong server_register_key");
            } else {
                result.put("X_RESULTCODE", -1);
                result.put("X_RESULTINFO", "unknown action");
            }
            byte[] answer = result.toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }
}
