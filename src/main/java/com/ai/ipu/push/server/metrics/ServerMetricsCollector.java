/*
 * Keeps server-wide counters in static AtomicLong fields, so handlers on any event-loop thread can
 * update them without locks.
 */
package com.ai.ipu.push.server.metrics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 针对整个服务器的监控记录
 * 
 *
 */
public class ServerMetricsCollector
{
    private static AtomicLong readCount = new AtomicLong();

    private static AtomicLong writeCount = new AtomicLong();
    
    /**
     * Open connections: raised when a channel becomes active and lowered when it becomes inactive.
     */
    private static AtomicLong channelCount = new AtomicLong();
    
    /**
     * Connections ever opened; this count only goes up. After three connects and one disconnect,
     * channelCount is 2 and this is 3.
     */
    private static AtomicLong channelAllCount = new AtomicLong();

    /**
     * Adds delta rather than one, so a single call can add any amount, including zero or a
     * negative value.
     */
    public static void incrementRead(long delta)
    {
        readCount.addAndGet(delta);
    }

    public static long countRead()
    {
        return readCount.get();
    }

    public static void incrementWrite(long delta)
    {
        writeCount.addAndGet(delta);
    }

    public static long countWrite()
    {
        return writeCount.get();
    }
    
    public static void incrementChannel()
    {
        channelCount.incrementAndGet();
    }
    
    public static void decrementChannel()
    {
        channelCount.decrementAndGet();
    }
    
    public static long countChannel()
    {
        return channelCount.get();
    }
    
    public static void incrementChannelAll()
    {
        channelAllCount.incrementAndGet();
    }
    
    public static long countChannelAll()
    {
        return channelAllCount.get();
    }
}
