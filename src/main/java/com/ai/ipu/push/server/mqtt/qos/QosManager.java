/*
 * Holds the process-wide IQosProcesser. On first read it creates a DefaultQosProcesser, unless a
 * processor was set earlier.
 */
package com.ai.ipu.push.server.mqtt.qos;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.mqtt.qos.impl.DefaultQosProcesser;

public class QosManager {

    protected static final transient ILogger log = IpuLoggerFactory.createLogger(QosManager.class);

    private static volatile IQosProcesser qosProcesser;

    public static IQosProcesser getQosProcesser() {
        if (qosProcesser == null) {
            // Double-checked locking on the volatile field lets concurrent first callers create
            // only one default.
            synchronized (IQosProcesser.class) {
                if (qosProcesser == null) {
                    qosProcesser = new DefaultQosProcesser();
                }
            }
        }
        return qosProcesser;
    }

    public static void setQosProcesser(IQosProcesser qosProcesser) {
        // This call takes no lock and replaces whatever processor is current.
        QosManager.qosProcesser = qosProcesser;
    }
    
}
