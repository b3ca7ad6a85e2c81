/*
 * Launches the push service from command-line options: it parses the MQTT port, the HTTP port and
 * an optional custom server name, records the launching class, then builds one PushServer and runs
 * it. Each instance pairs a protocol server (MQTT by default, or a class registered with
 * DefineServerManager) with an HTTP server. The static start shuts both servers down once the
 * instance's start call returns or throws.
 */
package com.ai.ipu.push.server;

import com.ai.ipu.basic.file.jar.JarUtil;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.basic.util.MainUtil;
import com.ai.ipu.push.server.define.DefineProtServer;
import com.ai.ipu.push.server.http.NettyHttpServer;
import com.ai.ipu.push.server.metrics.MetricsManager;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.DefineServerManager;
import com.ailk.org.apache.commons.lang3.ArrayUtils;

import java.util.Date;

public class PushServer implements INettyServer {
    protected final static transient ILogger log = IpuLoggerFactory.createLogger(PushServer.class);
    private static PushServer                pushServer;
    private INettyServer nettyServer = null;
    private NettyHttpServer httpServer = null;
    public final static String LIC_PATH = "ipu.lic.path";

    /**
     * A null defineServer selects MqttServer. Any other name is looked up in DefineServerManager
     * and instantiated reflectively, with the port as its only constructor argument. If that
     * fails, the name is logged and the JVM exits with status -1.
     */
    private PushServer(int serverPort, int httpPort,String defineServer) {
        if(defineServer==null){
            this.nettyServer = new MqttServer(serverPort);
        }else{
            Class<? extends INettyServer> serverClass =DefineServerManager.takeDefineServer(defineServer);
            try {
                this.nettyServer =(INettyServer) ReflectUtil.newInstance(serverClass,new Object[]{serverPort});
            } catch (Exception e) {
                log.error(defineServer+"服务启动异常~");
                System.exit(-1);
            }
        }
        this.httpServer = new NettyHttpServer(httpPort, false);
    }

    /**
     * Creates the instance lazily and without synchronization. Later calls return it unchanged and
     * ignore their arguments, so only the first call's ports and server name take effect and get
     * saved to DefineServerManager.
     */
    private static PushServer getInstance(int serverPort, int httpPort,String defineServer) {
        if (pushServer == null) {
            pushServer = new PushServer(serverPort,httpPort,defineServer);
            DefineServerManager.saveServerPort(serverPort);
            DefineServerManager.saveHttpPort(httpPort);
        }
        return pushServer;
    }

    /**
     * Registering DefineProtServer as "define" first lets --define.server=define select it.
     */
    public static void main(String[] args) {
        DefineServerManager.registerDefineServer("define", DefineProtServer.class);
        start(args);
    }

    /**
     * @Title: start
     * @Description: 启动push服务器
     * @param: @param args 输入参数
     * @return: void 返回类型
     */
    public static void start(String[] args) {
        try {
            if (ArrayUtils.isEmpty(args)) {
                log.error("启动失败:无启动参数.");
            } else if (args.length < 2) {
                log.error("启动失败:启动参数不足,至少需要配置mqtt端口和http端口.");
            }

            int mqttPort = 0;
            int httpPort = 0;
            String defineServer = null;

            // Options are matched by substring, and each value is whatever follows the first '='.
            // For example, "--mqtt.port=1883" gives 1883. A non-numeric port throws
            // NumberFormatException, which the outer catch logs. A repeated option keeps its last
            // value.
            for (String arg : args) {
                if (arg.contains("--mqtt.port")) {
                    mqttPort = Integer.valueOf(arg.substring(arg.indexOf("=") + 1));
                } else if(arg.contains("--http.port")) {
                    httpPort = Integer.valueOf(arg.substring(arg.indexOf("=") + 1));
                }else if(arg.contains("--define.server")){
                    defineServer = arg.substring(arg.indexOf("=") + 1);
                }
            }
            // Both ports must lie in 1..65534. A missing option leaves 0 and fails here, since the
            // argument-count checks above only log.
            if (0 < mqttPort && mqttPort < 65535 && 0 < httpPort && httpPort < 65535) {
                // Must be called directly from here, because init reads the stack frame two levels
                // above itself.
                PushServer.init();
                PushServer.start(mqttPort, httpPort,defineServer);
            } else {
                log.error("启动失败:启动参数不足,至少需要配置mqtt端口和http端口.");
            }
        } catch (Exception e) {
            log.error(args[0] + "启动异常", e);
        }
    }

    /**
     * @Title: start
     * @Description: 启动push服务器，结束后关闭
     * @param: @param serverPort 输入参数
     * @return: void 返回类型
     */
    public static void start(int serverPort, int httpPort,String defineServer) {
        PushServer server = null;
        try {
            if(JarUtil.getJarPath(MainUtil.takeMainClass()).contains(".jar!")){
            }
            server = getInstance(serverPort,httpPort,defineServer);
            server.start();
        } catch (Exception e) {
            log.error(serverPort + "启动异常", e);
        } finally {
            // Runs whether start returned or threw, so both servers stop as soon as the protocol
            // server's start call ends.
            try {
                server.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @Title: start
     * @Description: 启动push服务器
     * @param: @throws Exception 异常
     * @return: void 返回类型
     */
    @Override
    public void start() throws Exception {
        final NettyHttpServer _httpServer = this.httpServer;
        Thread httpServerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _httpServer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        // As a daemon, the HTTP thread does not keep the JVM alive. Its failures are only printed,
        // and the protocol server starts anyway.
        httpServerThread.setDaemon(true);
        httpServerThread.start();
        // 记录启动时间
        MetricsManager.recordStartDate(new Date());
        this.nettyServer.start();
    }

    /**
     * @Title: shutdown
     * @Description: 关闭push服务器
     * @param: @throws Exception 异常
     * @return: void 返回类型
     */
    @Override
    public void shutdown() throws Exception {
        // The protocol server is stopped before the HTTP server, and each is null-checked.
        if (this.nettyServer != null) {
            this.nettyServer.shutdown();
        }
        if (this.httpServer != null) {
            this.httpServer.shutdown();
        }
    }

    /**
     * 初始化
     */
    private static void init() {
        // The stack trace's frames are [0] init, [1] start(String[]) and [2] that method's caller,
        // e.g. PushServer.main. That caller's class is saved as the main class; with fewer than
        // three frames nothing is saved.
        Throwable ex = new Throwable();
        StackTraceElement[] stackElements = ex.getStackTrace();
        if (stackElements != null && stackElements.length > 2) {
            try {
                MainUtil.saveMainClass(Class.forName(stackElements[2].getClassName()));
            } catch (ClassNotFoundException e) {
                IpuUtility.error(e);
            }
        }
    }
}
