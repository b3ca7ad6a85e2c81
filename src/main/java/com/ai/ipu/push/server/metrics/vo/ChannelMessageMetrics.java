/*
 * Per-channel message counters held in plain long fields with no synchronisation.
 * ChannelMetricsCollector creates one per channel and updates it.
 */
package com.ai.ipu.push.server.metrics.vo;

/**
 * 对channel里面的消息监控的记录
 * 
 *
 */
public class ChannelMessageMetrics
{
    /**
     * The read and write counts are raised by the metrics handler for every message; the biz
     * counters are raised separately through ChannelMetricsCollector.
     */
    private long readCount = 0;
    private long writeCount = 0;
    
    private long bizReadCount = 0;//客户端具体请求的消息,
    private long bizWriteCount = 0;
    
    public void incrementRead()
    {
        readCount++;
    }
    
    public void incrementWrite()
    {
        writeCount++;
    }

    public long getReadCount()
    {
        return readCount;
    }

    public long getWriteCount()
    {
        return writeCount;
    }

    public void incrementBizRead()
    {
        bizReadCount++;
    }

    public void incrementBizWrite()
    {
        bizWriteCount++;
    }
    
    public long getBizReadCount()
    {
        return bizReadCount;
    }

    public long getBizWriteCount()
    {
        return bizWriteCount;
    }
    
    
    
}
