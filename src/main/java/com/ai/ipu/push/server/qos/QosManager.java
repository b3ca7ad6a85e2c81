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
	private static volatile IQosReceiveResponse qosSendResponse;
	private static volatile IQosSendMsg qosSendMsg;

	public static IQosReceiveResponse getQosReceiveResponse() {
		if (qosSendResponse == null) {
			synchronized (IQosReceiveResponse.class) {
				if (qosSendResponse == null) {
					qosSendResponse = new DefaultQosReceiveResponse();
				}
			}
		}
		return qosSendResponse;
	}

	public static void setQosReceiveResponse(IQosReceiveResponse qos) {
		qosSendResponse = qos;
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
