package com.ai.ipu.push.server.event;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

/**
 * Netty处理器拓展事件
 */
public interface INettyHandlerEvent {

	/**
	 * 有新连接接入(channel active)
	 *
	 * @throws Exception
	 */
	public void channelActive(ChannelHandlerContext ctx) throws Exception;
	
	/**
	 * 读数据
	 *
	 * @throws Exception
	 */
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception;
	
	/**
	 * 写数据
	 *
	 * @throws Exception
	 */
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception ;
	
	/**
	 * 有连接断开事件
	 *
	 * @throws Exception
	 */
	public void channelInactive(ChannelHandlerContext ctx) throws Exception;
	
	/**
	 * 异常捕获
	 *
	 * @throws Exception
	 */
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception;

}
