/*
 * Disconnects one client: it closes the client's channel if this node holds it and, in cluster
 * mode, removes the client's route entry.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

/**
 * 断开指定客户端的连接
 */
public class DisconnectByIdAction implements IPushAction {
    final transient ILogger log = IpuLoggerFactory.createLogger(getClass());
    @Override
    public IData doAction(IData param) {
        // The key here is "client_id", unlike the "clientId" used by the other actions.
        String clientId = param.getString("client_id");
        ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
        if (channelEntity != null) {
            channelEntity.getChannel().close();
        }
        // Runs even when no local channel was found. An exception here is logged and does not
        // change the success result.
        try {
            if (PushConfig.isCluster()) {
                ServerRouteManager.unregisterRouteServer(clientId);
            }
        } catch (Exception e) {
            log.error("判断是否集群模式异常",e);
        }
        IData result = new DataMap();
        result.put("msg", "断开任务成功["+clientId+"]");
        return result;
    }
}
