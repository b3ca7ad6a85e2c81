/*
 * Runs a TCP server for a line-based text protocol. Each inbound line is decoded as UTF-8 and
 * passed to one shared handler, and strings written back are encoded as UTF-8. start() blocks the
 * calling thread until the server channel closes. shutdown() stops the event loop groups that
 * start() created.
 */
package com.ai.ipu.push.server.define;

import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.define.handler.DefineProtServerHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

/**
 * 自定义协议(每行一条XML报文)的服务端
 */
public class DefineProtServer implements INettyServer
{
    /**
     * A single static instance is added to the pipeline of every accepted connection. Any state it
     * holds is therefore common to all clients and to every server object.
     */
    private static final DefineProtServerHandler handler = new DefineProtServerHandler();
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private int port;

    public DefineProtServer(int port)
    {
        this.port = port;
    }

    /**
     * 启动服务器，直到服务端channel关闭
     */
    public void start() throws Exception
    {
        // The groups are kept in fields so that shutdown() can stop them. Calling shutdown()
        // before start() does nothing, because both fields are still null.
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
                        // Order matters here: bytes are split into lines before they become
                        // strings. A line longer than 8192 bytes is not delivered to the handler;
                        // the decoder raises an exception for it instead.
                        ch.pipeline().addLast(new LineBasedFrameDecoder(8192));
                        ch.pipeline().addLast(new StringDecoder(CharsetUtil.UTF_8));
                        ch.pipeline().addLast(new StringEncoder(CharsetUtil.UTF_8));
                        ch.pipeline().addLast(handler);
                    }
                });
        // The first sync waits for the bind to finish, so a port already in use throws here. The
        // second sync holds this thread until the server channel is closed.
        b.bind(port).sync().channel().closeFuture().sync();
    }

    /**
     * 服务器终止方法
     */
    public void shutdown()
    {
        if (bossGroup != null)
            bossGroup.shutdownGracefully();

        if (workerGroup != null)
            workerGroup.shutdownGracefully();
    }
}
