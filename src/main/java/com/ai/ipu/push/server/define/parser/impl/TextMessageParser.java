/*
 * Builds a text message by copying the text of the first content, receiver, sender, title and
 * format elements in the document; a missing one leaves item(0) null and the call throws. The
 * handler later checks the sender against registered sessions.
 */
package com.ai.ipu.push.server.define.parser.impl;

import com.ai.ipu.push.server.define.parser.IMessageParser;
import com.ai.ipu.push.server.define.prot.AbstractMessage;
import com.ai.ipu.push.server.define.prot.TextMessage;

import org.w3c.dom.Document;

public class TextMessageParser implements IMessageParser {

    @Override
    public AbstractMessage parse(Document doc) throws Exception {
        TextMessage textMessage = new TextMessage();
        textMessage.setContent(doc.getElementsByTagName("content").item(0).getTextContent());
        textMessage.setReceiver(doc.getElementsByTagName("receiver").item(0).getTextContent());
        textMessage.setSender(doc.getElementsByTagName("sender").item(0).getTextContent());
        textMessage.setTitle(doc.getElementsByTagName("title").item(0).getTextContent());
        textMessage.setFormat(doc.getElementsByTagName("format").item(0).getTextContent());
        return textMessage;
    }
}
