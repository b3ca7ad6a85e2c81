/*
 * Builds the pipeline for each accepted MQTT connection. Inbound bytes pass through TLS if
 * present, the idle handlers, the decoder, logging and metrics, and finally reach
 * NettyMqttServerHandler. Outbound writes from that handler go back through metrics, logging and
 * the encoder. As a result, the metrics handler sees decoded MQTT messages in both directions.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.push.server.config.NettyServerConfig;
import com.ai.ipu.push.server.metrics.ChannelMetricsHandler;
import com.ai.ipu.push.server.mqtt.handler.ChannelIdleTimeoutHandler;
import com.ai.ipu.push.server.mqtt.handler.NettyMqttServerHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * mqtt协议
 * 
 *
 */
public class MqttServerInitializer extends
                               ChannelInitializer<SocketChannel>
{

    /**
     * Null means plain TCP with no TLS handler.
     */
    private SslContext sslCtx = null;
    
    public MqttServerInitializer(SslContext sslCtx)
    {
        this.sslCtx = sslCtx;
    }

    /**
     * A new MqttDecoder is created for each channel because a decoder keeps partial-frame state,
     * while the shared encoder INSTANCE is reused.
     */
    @Override
    public void initChannel(SocketChannel ch) throws Exception
    {
        /*构造消息解码器*/
        MqttDecoder decoder = new MqttDecoder();

        /*构造消息编码器*/
        MqttEncoder encoder = MqttEncoder.INSTANCE;

        /*获取socketChannel的pipeline*/
        ChannelPipeline pipeline = ch.pipeline();
        
        // The TLS handler goes first so every later handler works on decrypted bytes.
        if (sslCtx != null) {
            pipeline.addLast(sslCtx.newHandler(ch.alloc()));
        }
        
        /*添加IdleState心跳检测Handler*/
        pipeline.addLast("idleStateHandler", new IdleStateHandler(0, NettyServerConfig.getChannelIdleTimeout(), 0));
        
        /*添加idle事件处理Handler*/
        pipeline.addAfter("idleStateHandler", "idleEventHandler", new ChannelIdleTimeoutHandler());
        
        /*添加消息解码器Handler*/
        pipeline.addLast("decoder", decoder);
        
        /*添加消息编码器Handler*/
        pipeline.addLast("encoder",encoder);
        
        /*添加打印Netty-Handler运行流程的LoggingHandler*/
        pipeline.addLast("logging", new LoggingHandler(LogLevel.INFO));
        
        /*监控*/
        pipeline.addLast("metrics", new ChannelMetricsHandler()); 
        
        /*自定义消息处理Handler*/
        pipeline.addLast("handler", new NettyMqttServerHandler());
        
    }

}
