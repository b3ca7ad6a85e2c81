package com.ai.ipu.push.server.metrics.vo;

/**
 * 对消息的监控，
 * 
 *
 */
public class ClientMessageMetrics
{
}
