/*
 * Closes the channel on any idle-state event, whether reader, writer or all-idle fired. Other user
 * events are passed on unchanged.
 */
package com.ai.ipu.push.server.mqtt.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * idle事件处理：通道空闲超时则关闭
 */
public class ChannelIdleTimeoutHandler extends ChannelInboundHandlerAdapter {

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			ctx.close();
		} else {
			super.userEventTriggered(ctx, evt);
		}
	}
}
