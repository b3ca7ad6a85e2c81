/*
 * Holds the server start date in a static field shared across the whole JVM.
 */
package com.ai.ipu.push.server.metrics;

import io.netty.channel.Channel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 对服务器监控的管理
 * 
 *
 */
public class MetricsManager
{
    
    private static Date startDate;
    
    public static void recordStartDate(Date date)
    {
        // Only the first non-null date is kept and later calls leave it unchanged; takeStartDate
        // returns null until a date is recorded.
        if(startDate == null)
            startDate = date;
    }
    
    public static Date takeStartDate()
    {
        return startDate;
    }
    
    public static Map<String,String> takeServerStatistics()
    {
        Map<String,String> result = new HashMap<String, String>();
        
        return result;
    }
    
    public static Map<String,String> takeChannelStatistics(Channel channel)
    {
        Map<String,String> result = new HashMap<String, String>();
        
        return result;
    }
    
    public static Map<String,String> takeClientStatistics(String clientId)
    {
        Map<String,String> result = new HashMap<String, String>();
        
        return result;
    }
}
