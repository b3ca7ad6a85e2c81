/*
 * Text message of the line protocol. After the common header it writes content, receiver, sender,
 * title and format, each escaped by the base class and left empty when unset.
 */
package com.ai.ipu.push.server.define.prot;

import com.ai.ipu.push.server.util.PushConstant;

/**
 * 文本消息
 */
public class TextMessage extends AbstractMessage {
    private String content;
    private String receiver;
    private String sender;
    private String title;
    private String format;

    @Override
    public String getType() {
        return PushConstant.TYPE_TEXT;
    }

    @Override
    protected void appendFields(StringBuilder xml) {
        append(xml, "content", content);
        append(xml, "receiver", receiver);
        append(xml, "sender", sender);
        append(xml, "title", title);
        append(xml, "format", format);
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    /**
     * The sender is the only field here with a getter; the others exist just for the serialized
     * line.
     */
    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
