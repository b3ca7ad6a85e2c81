package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.push.server.action.IPushAction;
import com.ailk.common.data.IData;

/**
 * 按主题断开连接
 */
public class DisconnectByTopicAction implements IPushAction {

    @Override
    public IData doAction(IData param) {
        return null;
    }
}
