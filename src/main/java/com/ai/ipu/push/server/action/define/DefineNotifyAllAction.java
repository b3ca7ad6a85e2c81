/*
 * Sends the "msg" text to every session held by DefaultSessionManager, using the custom text
 * protocol. The call returns the same success result even when there are no sessions.
 */
package com.ai.ipu.push.server.action.define;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.define.prot.TextMessage;
import com.ai.ipu.push.server.session.DefaultSessionManager;
import com.ai.ipu.push.server.session.PushSession;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.util.Collection;

public class DefineNotifyAllAction implements IPushAction {

    @Override
    public IData doAction(IData param) {
        String content = param.getString("msg");
        Collection<PushSession> sessions = DefaultSessionManager.getInstance().getSessions();
        for (PushSession session : sessions) {
            TextMessage textMessage = new TextMessage();
            textMessage.setContent(content);
            // Each message is addressed to its session's account and sent as "PUSH_ADMIN". It is
            // written in string form with a trailing CRLF as the line delimiter.
            textMessage.setReceiver(session.getAccount());
            textMessage.setSender("PUSH_ADMIN");
            session.getChannel().writeAndFlush(textMessage + "\r\n");
        }

        IData data = new DataMap();
        data.put("msg", "发送推送任务成功");
        return data;
    }
}
