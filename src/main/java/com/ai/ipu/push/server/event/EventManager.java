/*
 * Holds one process-wide Netty handler event hook; registering again replaces the previous one,
 * and taking it returns null until something is registered.
 */
package com.ai.ipu.push.server.event;

public class EventManager {

    private static INettyHandlerEvent nettyHandlerEvent = null;

    /**
     * 注册事件
     *
     * @param handlerEvent
     */
    public static void registerNettyHandlerEvent(INettyHandlerEvent handlerEvent) {
        EventManager.nettyHandlerEvent = handlerEvent;
    }

    /**
     * 获取Netty处理事件
     *
     * @return
     */
    public static INettyHandlerEvent takeNettyHandlerEvent() {
        return nettyHandlerEvent;
    }

}
