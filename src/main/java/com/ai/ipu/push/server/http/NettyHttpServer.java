/*
 * Runs the HTTP endpoint that accepts push requests. Each accepted connection gets an optional TLS
 * handler, then an HTTP codec, then a handler instance of its own. start() builds the TLS context
 * if one was requested, binds the port and blocks until the server channel closes. shutdown()
 * stops the event loop groups that start() created.
 */
package com.ai.ipu.push.server.http;

import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.http.handler.NettyHttpSeverHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

/**
 * http协议的服务端，接收action=NAME&data=JSON的Push操作请求
 */
public class NettyHttpServer implements INettyServer
{
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private int httpPort;

    private boolean isSsl = false;

    public NettyHttpServer(int httpPort, boolean isSsl)
    {
        this.httpPort = httpPort;
        this.isSsl = isSsl;
    }

    /**
     * 启动服务器，直到服务端channel关闭
     */
    public void start() throws Exception
    {
        // With SSL on, a new self-signed certificate is generated on every start, so the
        // certificate changes between runs. With SSL off, the context stays null and no TLS
        // handler is installed.
        final SslContext sslCtx;
        if (isSsl)
        {
            SelfSignedCertificate ssc = new SelfSignedCertificate();
            sslCtx = SslContextBuilder.forServer(ssc.certificate(), ssc.privateKey()).build();
        }
        else
        {
            sslCtx = null;
        }
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>()
                {
                    @Override
                    public void initChannel(SocketChannel ch)
                    {
                        if (sslCtx != null)
                        {
                            // The TLS handler must come first so that the codec receives decrypted
                            // bytes.
                            ch.pipeline().addLast(sslCtx.newHandler(ch.alloc()));
                        }
                        // The codec decodes each request into a head followed by content parts,
                        // and encodes responses. No aggregator is added, so the handler receives
                        // the body piece by piece.
                        ch.pipeline().addLast(new HttpServerCodec());
                        /* 处理器保存每个请求的状态，每个channel一个 */
                        ch.pipeline().addLast(new NettyHttpSeverHandler());
                    }
                });
        b.bind(httpPort).sync().channel().closeFuture().sync();
    }

    /**
     * 服务器终止方法
     */
    public void shutdown()
    {
        // Both checks make shutdown() before start() a no-op.
        if (bossGroup != null)
            bossGroup.shutdownGracefully();

        if (workerGroup != null)
            workerGroup.shutdownGracefully();
    }
}
