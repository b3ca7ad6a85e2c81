/*
 * Serves HTTP calls that name an action: parameters from a GET query string or from a form-style
 * body pick a class through PushActionConfig, which PushActionManager creates and runs on the data
 * parameter. Each result, or an error map, is appended to a response buffer, and when the last
 * content part arrives the buffer is sent as a plain-text response. The current request and the
 * buffer are fields set when a request head arrives and used by that request's later content
 * parts.
 */
package com.ai.ipu.push.server.http.handler;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.action.PushActionManager;
import com.ai.ipu.push.server.config.PushActionConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.NettyHttpUtil;
import com.ai.ipu.push.server.util.PushConstant;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 基于Netty框架的HTTP接口
 */
@ChannelHandler.Sharable
public class NettyHttpSeverHandler extends ChannelInboundHandlerAdapter {

    private static final transient Logger logger = Logger.getLogger(NettyHttpSeverHandler.class);

    public static final String ACTION = "action";
    public static final String DATA = "data";

    /**
     * Read by the body handling and by sendResponse for the URI, keep-alive and cookies.
     */
    private HttpRequest request;

    /**
     * Cleared at each new request; every executed action appends its result here.
     */
    private final StringBuilder responseBuff = new StringBuilder();

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.flush();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {

        logger.debug("NettyHttpSeverHandler:" + msg.toString());

        // A full request is both a request and a content part, so it passes through both branches
        // below.
        if (msg instanceof HttpRequest) {

            HttpRequest request = this.request = (HttpRequest) msg;
            if (HttpUtil.is100ContinueExpected(request)) {
                send100Continue(ctx);
            }
            responseBuff.setLength(0);

            HttpMethod method = request.method();
            final boolean isGet = method.equals(HttpMethod.GET);

            if (isGet) {
                final Map<String, String> params = NettyHttpUtil.parseQuery(request);
                // On a decoder failure the action is skipped and the failure text becomes the
                // response body.
                if (checkDecoderResult(responseBuff, request)) {
                    executeAction(ctx, params);
                }
            }
        }
        if (msg instanceof HttpContent) {

            HttpContent httpContent = (HttpContent) msg;

            ByteBuf content = httpContent.content();

            if (content.isReadable()) {
                final String bodyString = content.toString(CharsetUtil.UTF_8);
                // The body is joined to the URI after a question mark and parsed like a query
                // string, so form-encoded fields become parameters.
                Map<String, String> params = NettyHttpUtil.parseQuery(request.uri() + "?" + bodyString);
                executeAction(ctx, params);
            }

            if (msg instanceof LastHttpContent) {
                LastHttpContent trailer = (LastHttpContent) msg;

                // A failed trailer decode answers 400, otherwise 200; without keep-alive, an empty
                // flushed write sends the response and then closes the channel.
                if (!sendResponse(ctx, trailer.decoderResult().isSuccess() ? HttpResponseStatus.OK : HttpResponseStatus.BAD_REQUEST)) {
                    ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
                }
            }
        }
        // Released here because this handler does not pass the message on.
        ReferenceCountUtil.release(msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        ctx.close();
    }

    private boolean sendResponse(ChannelHandlerContext ctx, HttpResponseStatus status) {
        // Content-Length and the keep-alive header are set only for keep-alive connections; the
        // return value tells the caller whether to keep the connection.
        boolean keepAlive = HttpUtil.isKeepAlive(request);
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(responseBuff.toString(), CharsetUtil.UTF_8));

        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
        if (keepAlive) {
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        }
        NettyHttpUtil.setCookies(request, response);
        // Written without flushing; channelReadComplete or the close path flushes it.
        ctx.write(response);
        return keepAlive;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void executeAction(ChannelHandlerContext ctx, Map<String, String> params) {
        // An empty parameter map appends nothing to the response.
        if (params.isEmpty()) {
            return;
        }

        String action = params.get(ACTION);
        String data = params.get(DATA);

        IData result = null;

        // A missing action or an action with no configured class is reported through
        // IpuUtility.error; any exception in this block is logged and turned into a map with the
        // failure code and the message of its innermost cause.
        try {
            if (action == null) {
                IpuUtility.error(MqttServer.getHttpPort() + "请求action缺失，请核实");
            } else {
                String className = PushActionConfig.getClass(action);

                if (className == null) {
                    IpuUtility.error(MqttServer.getHttpPort() + "[" + action + "]数据接口配置异常");
                } else {
                    Class<?> clazz = Class.forName(className);
                    IData param = data == null ? new DataMap() : new DataMap(data);
                    IPushAction pushAction = PushActionManager.createPushAction((Class) clazz);

                    result = pushAction.doAction(param);
                    if (result != null) {
                        result.put("X_STATUS_CODE", PushConstant.CODE_SUCCESS);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(MqttServer.getHttpPort(), e);

            result = new DataMap();
            result.put("X_STATUS_CODE", PushConstant.CODE_FAIL);
            result.put("X_RESULT_INFO", "异常错误:" + IpuUtility.getBottomMessage(e));
        }
        // Appends the result's text form, so a request whose body arrives in several readable
        // parts appends one result per part.
        responseBuff.append(result);
    }

    /**
     * Returns true on success; otherwise appends the decoder cause to buf as the response body and
     * returns false.
     */
    private static boolean checkDecoderResult(StringBuilder buf, HttpObject o) {
        DecoderResult result = o.decoderResult();
        if (result.isSuccess()) {
            return true;
        }

        buf.append("decoder failure: ");
        buf.append(result.cause());

        return false;
    }

    private static void send100Continue(ChannelHandlerContext ctx) {
        // Tells a client that sent Expect: 100-continue to send its body; the write is flushed at
        // the end of the read batch.
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE);
        ctx.write(response);
    }

}
