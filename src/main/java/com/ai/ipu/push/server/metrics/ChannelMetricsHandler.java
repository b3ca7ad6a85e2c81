/*
 * Sits in each MQTT channel pipeline to count connections and messages, and hands every event to
 * the optional hook from EventManager before passing the event on. On activation it creates the
 * channel's counters and raises both the open-connection and total-connection counts. Reads and
 * writes raise the per-channel counters, and deactivation lowers only the open count.
 */
package com.ai.ipu.push.server.metrics;

import com.ai.ipu.push.server.event.EventManager;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

/**
 * netty级别的监控
 * 
 *
 */
public class ChannelMetricsHandler extends ChannelDuplexHandler
{

    @Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception
	{
        ChannelMetricsCollector.init(ctx.channel());
        ServerMetricsCollector.incrementChannel();
        ServerMetricsCollector.incrementChannelAll();
		// The hook is looked up again on each event and runs only when EventManager returns one;
		// the event goes on through super either way.
		if(EventManager.takeNettyHandlerEvent() != null)
            EventManager.takeNettyHandlerEvent().channelActive(ctx);
		super.channelActive(ctx);
	}
    
    @Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
	{
        ChannelMetricsCollector.incrementRead(ctx.channel());
		if(EventManager.takeNettyHandlerEvent() != null)
            EventManager.takeNettyHandlerEvent().channelRead(ctx, msg);
		super.channelRead(ctx, msg);
	}
    
    @Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception
	{
        ChannelMetricsCollector.incrementWrite(ctx.channel());
        if(EventManager.takeNettyHandlerEvent() != null)
            EventManager.takeNettyHandlerEvent().write(ctx, msg, promise);
		// Passing the write on through ctx keeps it moving toward the encoder; without this call
		// the message would never be sent.
		ctx.write(msg, promise);
	}
    
    @Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception
	{
        ServerMetricsCollector.decrementChannel();
		if(EventManager.takeNettyHandlerEvent() != null)
            EventManager.takeNettyHandlerEvent().channelInactive(ctx);
		super.channelInactive(ctx);
	}
    
    @Override
	public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
		
		super.close(ctx, promise);
	}

    @Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		if(EventManager.takeNettyHandlerEvent() != null)
            EventManager.takeNettyHandlerEvent().exceptionCaught(ctx, cause);
		super.exceptionCaught(ctx, cause);
	}

    
    

}
