/*
 * Handles line-based text messages on a Netty channel: each string is parsed by ParserManager into
 * a typed message, a register message is authenticated and stored as a session keyed by account,
 * and a text message is accepted only if its sender has such a session. Each path writes one
 * CRLF-terminated reply without flushing, and channelReadComplete flushes the batch. One instance
 * serves all channels, so the connection counter is static and the instance keeps no per-channel
 * state.
 */
package com.ai.ipu.push.server.define.handler;

import com.ai.ipu.push.server.auth.AuthManager;
import com.ai.ipu.push.server.define.parser.ParserManager;
import com.ai.ipu.push.server.define.prot.AbstractMessage;
import com.ai.ipu.push.server.define.prot.RegisterMessage;
import com.ai.ipu.push.server.define.prot.ReplyMessage;
import com.ai.ipu.push.server.define.prot.TextMessage;
import com.ai.ipu.push.server.session.DefaultSessionManager;
import com.ai.ipu.push.server.session.PushSession;
import com.ai.ipu.push.server.util.PushConstant;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

@ChannelHandler.Sharable
public class DefineProtServerHandler extends SimpleChannelInboundHandler<String> {
    /**
     * Counts channels that have become active since the class loaded, across all channels; it is
     * read only by the debug log.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
    protected final Logger logger = Logger.getLogger(DefineProtServerHandler.class);
    /**
     * The step logs below print only when this flag is true and the logger is at debug level; the
     * reply log does not check it.
     */
    private boolean isDebug = false;

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        super.handlerAdded(ctx);
        System.out.println(ctx.channel().id() + "进来了");
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        super.handlerRemoved(ctx);
        System.out.println(ctx.channel().id() + "离开了");
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        if (logger.isDebugEnabled() && isDebug) {
            logger.debug("[channelRegistered]服务端连接注册");
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        counter.incrementAndGet();
        if (logger.isDebugEnabled() && isDebug) {
            logger.debug("[channelActive]服务端连接打开新连接[" + counter + "]");
        }
        // Because the handler is sharable, every connection served by one instance prints the same
        // hash here.
        System.out.println("================" + this.hashCode());
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, String msg) throws Exception {
        if (logger.isDebugEnabled() && isDebug) {
            logger.debug("[channelRead0]服务端接收信息");
        }
        // Throws on malformed XML or a missing required tag, and Netty then hands the exception to
        // exceptionCaught, which closes the channel. Returns null for a type with no parser.
        AbstractMessage absMessage = ParserManager.parse(msg);
        ReplyMessage reply = null;

        if (absMessage != null && "register".equals(absMessage.getType())) {
            PushSession pushSession = new PushSession(ctx);
            RegisterMessage registerMessage = ((RegisterMessage) absMessage);
            if (!AuthManager.getAuthenticator().checkValid(ctx.channel(), registerMessage.getDeviceId(),
                    registerMessage.getAccount(), registerMessage.getKey(), null)) {
                reply = new ReplyMessage();
                reply.setCode(PushConstant.CODE_403);
                reply.setAccount(registerMessage.getAccount());
                reply.setContent("账号+[" + registerMessage.getAccount() + "]认证失败");
                // On failed authentication a 403 reply is written and the method returns, so no
                // session is stored but the channel stays open.
                ctx.channel().write(reply + "\r\n");
                return;
            }
            pushSession.setAccount(registerMessage.getAccount());
            // Stores the session under the account name, which later text messages from that
            // account are checked against.
            DefaultSessionManager.getInstance().putSession(registerMessage.getAccount(), pushSession);
            reply = new ReplyMessage();
            reply.setCode(PushConstant.CODE_200);
            reply.setAccount(registerMessage.getAccount());
            reply.setContent("注册成功");
        }

        // TODO 判断注册以及后续的业务操作
        else if (absMessage != null && "text".equals(absMessage.getType())) {
            TextMessage textMessage = ((TextMessage) absMessage);
            String account = textMessage.getSender();
            reply = new ReplyMessage();
            // The reply depends only on whether the sender has a session; the message content is
            // not used here.
            if (!DefaultSessionManager.getInstance().containsSession(account)) {
                reply.setCode(PushConstant.CODE_403);
                reply.setAccount(account);
                reply.setContent("账号+[" + account + "]未注册");
            } else {
                reply.setCode(PushConstant.CODE_200);
                reply.setAccount(account);
                reply.setContent("信息接收成功");
            }
        }

        // reply is null when the parsed message is null or is neither register nor text, and that
        // case is answered 405.
        if (reply != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("[reply]: " + reply.toString());
            }
            ctx.channel().write(reply + "\r\n");
        } else {
            reply = new ReplyMessage();
            reply.setCode(PushConstant.CODE_405);
            reply.setContent("服务端处理异常");
            ctx.channel().write(reply + "\r\n");
        }


    }


    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        if (logger.isDebugEnabled() && isDebug) {
            logger.debug("[channelReadComplete]服务端读完信息");
        }
        // Flushes every reply written in this read batch, including the 403 written before the
        // early return.
        ctx.flush();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (logger.isDebugEnabled() && isDebug) {
            logger.debug("[channelInactive]服务端连接关闭");
        }
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        if (logger.isDebugEnabled() && isDebug) {
            logger.debug("[channelUnregistered]服务端连接注销");
        }

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Any exception from parsing or handling is logged and ends the connection.
        logger.error("[exceptionCaught]:" + cause.getMessage());
        cause.printStackTrace();
        ctx.close();

    }

}
