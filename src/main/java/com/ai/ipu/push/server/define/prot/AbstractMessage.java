/*
 * Builds the XML form of a protocol message. toString() first writes the common type, mid,
 * handleKey and timestamp elements, then calls the subclass's appendFields for its own elements,
 * and finally closes the message element.
 */
package com.ai.ipu.push.server.define.prot;

/**
 * 自定义协议消息，toString()为一行XML的报文
 */
public abstract class AbstractMessage {
    private String mid;
    private String handleKey;
    private long timestamp;

    /**
     * @return 消息类型，见PushConstant.TYPE_*
     */
    public abstract String getType();

    /**
     * 追加本类型消息自有的字段
     */
    protected abstract void appendFields(StringBuilder xml);

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setHandleKey(String handleKey) {
        this.handleKey = handleKey;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * A null value gives an empty element. The "&" is replaced first so that the entities produced
     * for "<" and ">" are not escaped a second time.
     */
    protected static void append(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>');
        if (value != null) {
            xml.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        xml.append("</").append(name).append('>');
    }

    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<message>");
        append(xml, "type", getType());
        append(xml, "mid", mid);
        append(xml, "handleKey", handleKey);
        // An unset timestamp is written as 0.
        append(xml, "timestamp", String.valueOf(timestamp));
        appendFields(xml);
        return xml.append("</message>").toString();
    }
}
