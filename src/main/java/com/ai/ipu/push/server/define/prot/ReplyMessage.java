/*
 * Reply message of the line protocol. After the common header it writes the code, account and
 * content elements in that order. An unset field appears as an empty element, and none of the
 * fields can be read back.
 */
package com.ai.ipu.push.server.define.prot;

import com.ai.ipu.push.server.util.PushConstant;

/**
 * 响应消息
 */
public class ReplyMessage extends AbstractMessage {
    private String code;
    private String account;
    private String content;

    @Override
    public String getType() {
        return PushConstant.TYPE_REPLY;
    }

    @Override
    protected void appendFields(StringBuilder xml) {
        append(xml, "code", code);
        append(xml, "account", account);
        append(xml, "content", content);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
