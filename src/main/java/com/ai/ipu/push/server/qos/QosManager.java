/*
 * Holds the process-wide QoS receive-response and send-message handlers in static fields. Each
 * getter creates its default implementation lazily on first access, unless a setter has already
 * installed a replacement.
 */
package com.ai.ipu.push.server.qos;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.qos.impl.DefaultQosReceiveResponse;
import com.ai.ipu.push.server.qos.impl.DefaultQosSendMsg;

/**
 * qos功能的入口
 */
public class QosManager {
	protected static final transient ILogger log = IpuLoggerFactory.createLogger(QosManager.class);
	private static volatile IQosReceiveResponse qosReceiveResponse;
	private static volatile IQosSendMsg qosSendMsg;

	public static IQosReceiveResponse getQosReceiveResponse() {
		if (qosReceiveResponse == null) {
			// Double-checked locking: the volatile field lets the inner null check see an instance
			// published by another thread, so concurrent first calls create one default.
			synchronized (IQosReceiveResponse.class) {
				if (qosReceiveResponse == null) {
					qosReceiveResponse = new DefaultQosReceiveResponse();
				}
			}
		}
		return qosReceiveResponse;
	}

	/**
	 * A replacement applies to all later getter calls; setting null makes the next get build the
	 * default again.
	 */
	public static void setQosReceiveResponse(IQosReceiveResponse qos) {
		qosReceiveResponse = qos;
	}

	public static IQosSendMsg getQosSendMsg() {
		if (qosSendMsg == null) {
			synchronized (IQosSendMsg.class) {
				if (qosSendMsg == null) {
					qosSendMsg = new DefaultQosSendMsg();
				}
			}
		}
		return qosSendMsg;
	}

	public static void setQosSendMsg(IQosSendMsg qosSendMsg) {
		QosManager.qosSendMsg = qosSendMsg;
	}

}
