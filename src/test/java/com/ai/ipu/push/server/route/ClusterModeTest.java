/*
 * Starts a management HTTP server, then starts the push server in cluster mode pointing at it. The
 * test checks that the push server registers itself with its MQTT and HTTP ports, and that a
 * connecting client's route, host and HTTP port are stored as JSON under its id in
 * CLIENT_ROUTE_CACHE. On disconnect the route is expected to go only when it names this machine's
 * own address.
 */
package com.ai.ipu.push.server.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.mgmt.PushMgmtServer;
import com.ai.ipu.push.server.TestServer;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.util.IpUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ClusterModeTest {
    /**
     * Collects everything printed to stdout from setup onward, including the management server's
     * registration log.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static HttpServer mgmtServer;

    @BeforeClass
    @SuppressWarnings("unchecked")
    public static void startInClusterMode() throws Exception {
        int mgmtPort = TestServer.freePort();
        // The management server is started with the push config's serverRegisterKey.
        mgmtServer = PushMgmtServer.start(mgmtPort, PushConfig.getValue("serverRegisterKey"));
        Map<String, Object> config = (Map<String, Object>) PushConfig.getConfig();
        // Both settings must be in PushConfig before TestServer.start, so the server starts in
        // cluster mode and knows where to register.
        config.put("isCluster", Collections.singletonMap("value", "true"));
        config.put("mgmtServer", Collections.singletonMap("value", "http://127.0.0.1:" + mgmtPort + "/"));
        // stdout is redirected before the server starts, so the registration output is captured;
        // it is not restored in this class.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        TestServer.start();
    }

    @Test(timeout = 20000)
    public void registersAndKeepsClientRoutes() throws Exception {
        // Registration happens asynchronously after start, so the test waits for the acceptance
        // line.
        assertTrue(TestServer.waitFor(() -> printed.toString().contains("RegisterPushServer accepted")));
        String registration = printed.toString();
        assertTrue(registration, registration.contains("\"mqttPort\":" + TestServer.mqttPort)
                && registration.contains("\"httpPort\":" + TestServer.httpPort));

        TestServer.Client client = new TestServer.Client("routed");
        ICache routes = CacheFactory.getCache(ServerRouteManager.CLIENT_ROUTE_CACHE);
        // The route is stored as a JSON string and parsed into a RouteEntity.
        RouteEntity route = com.alibaba.fastjson.JSON.parseObject((String) routes.get("routed"), RouteEntity.class);
        assertEquals("127.0.0.1", route.getHost());
        assertEquals(TestServer.httpPort, route.getPort());

        client.disconnect();
        // the route is removed only when it names this machine's address and HTTP port
        boolean removable = IpUtil.getHostAddress().equalsIgnoreCase(route.getHost());
        assertTrue(TestServer.waitFor(() -> (routes.get("routed") == null) == removable));
        // stop(0) stops the management server without waiting for open exchanges.
        mgmtServer.stop(0);
    }
}
