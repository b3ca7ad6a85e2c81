/*
 * Starts the MQTT listener on Netty and blocks the caller until the listening channel closes.
 * start builds an optional TLS context and creates the two event-loop groups. It then configures
 * the bootstrap to run MqttServerInitializer on each accepted connection, adds a shutdown hook
 * that stops both groups, registers the server when cluster mode is on, and binds the port. The
 * static port getters read DefineServerManager, not this instance's mqttPort.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.NettyServerConfig;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.registe.RegisterServerManager;
import com.ai.ipu.push.server.util.DefineServerManager;
import com.ai.ipu.push.server.util.IpUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

/**
 * mqtt协议的服务端
 * 
 *
 */
public class MqttServer implements INettyServer
{
    /** 服务器bossGroup专门接受客户端的连接 */
    private EventLoopGroup bossGroup;
    /** 服务器workerGroup线程专门处理SocketChannel的数据读写 */
    private EventLoopGroup workerGroup;
    private int mqttPort;
    
    /**
     * When true, start wraps every connection in TLS.
     */
    private boolean isSsl = false;

    public MqttServer(int mqttPort, boolean isSsl)
    {
        this.mqttPort = mqttPort;
        this.isSsl = isSsl;
    }
    
    /**
     * Same as passing false for isSsl.
     */
    public MqttServer(int mqttPort)
    {
        this.mqttPort = mqttPort;
        this.isSsl = false;
    }
    
    /**
     * 启动服务器 netty服务启动主体方法
     * 
     * @throws Exception
     *             服务级别异常
     */
    public void start() throws Exception
    {
        //加载SSL
        final SslContext sslCtx;
        if (isSsl)
        {
            // A new self-signed certificate is generated on every start, so clients see a
            // different certificate after each restart.
            SelfSignedCertificate ssc = new SelfSignedCertificate();
            sslCtx = SslContextBuilder.forServer(ssc.certificate(), ssc.privateKey()).build();
        }
        else
        {
            sslCtx = null;
        }

        /** 服务器bossGroup专门接受客户端的连接 */
        bossGroup = new NioEventLoopGroup();
        /** 服务器workerGroup线程专门处理SocketChannel的数据读写 */
        workerGroup = new NioEventLoopGroup();
        /** 启动NIO服务的引导程序类 */
        ServerBootstrap b = new ServerBootstrap();
        // option settings apply to the listening socket and childOption settings to each accepted
        // connection; all values come from NettyServerConfig.
        b.group(bossGroup, workerGroup)
                /** 设置需要初始化的channel类型 */
                .channel(NioServerSocketChannel.class)
                /** 设置channel相关参数 */
                // 将SocketChannel添加到Handler链(ChannelPipeline)中
                .childHandler(new MqttServerInitializer(sslCtx))
                // 设置排队的连接最大数量，超过该数量直接拒绝
                .option(ChannelOption.SO_BACKLOG, NettyServerConfig.getSoBacklog())
                // 允许重复使用本地地址和端口
                .option(ChannelOption.SO_REUSEADDR, NettyServerConfig.getSoReuseaddr())
                // 立刻发包，不缓存
                .option(ChannelOption.TCP_NODELAY, NettyServerConfig.getTcpNodelay())
                // 保持连接
                .childOption(ChannelOption.SO_KEEPALIVE, NettyServerConfig.getSoKeepalive());

        /** 注册服务器的退出程序 */
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                // Runs when the JVM exits and stops both event-loop groups.
                destory();
            }
        });
        
        if (PushConfig.isCluster())
        {
            // Registration uses this host's address and happens before the port is bound.
            RegisterServerManager.register(this, IpUtil.getHostAddress());
        }
        
        /** IP地址绑定指定的端口启用服务器 */
        ChannelFuture f = b.bind(mqttPort);
        /** 等待服务端channel关闭 */
        f.channel().closeFuture().sync();
    }

    /**
     * 服务器终止方法
     */
    public void shutdown()
    {
        /** 服务器线程关闭 */
        if (bossGroup != null)
            bossGroup.shutdownGracefully();
        
        // The null checks let shutdown be called before start has created the groups.
        if (workerGroup != null)
            workerGroup.shutdownGracefully();
    }

    /**
     * 服务器退出回调函数
     */
    protected void destory()
    {
        // Exceptions are printed rather than thrown, because this runs inside the shutdown hook.
        try
        {
            shutdown();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static int getHttpPort()
    {
        return DefineServerManager.takeHttpPort();
    }
    
    public static int getMqttPort()
    {
        return DefineServerManager.takeServerPort();
    }
}
