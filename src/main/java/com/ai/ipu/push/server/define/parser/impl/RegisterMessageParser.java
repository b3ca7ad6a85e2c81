/*
 * Builds a register message by copying the text of the first key, account, deviceId, deviceType
 * and deviceModel elements found in the document. All five are required: a missing one leaves
 * item(0) null and the call throws.
 */
package com.ai.ipu.push.server.define.parser.impl;

import com.ai.ipu.push.server.define.parser.IMessageParser;
import com.ai.ipu.push.server.define.prot.AbstractMessage;
import com.ai.ipu.push.server.define.prot.RegisterMessage;

import org.w3c.dom.Document;

public class RegisterMessageParser implements IMessageParser {

    @Override
    public AbstractMessage parse(Document doc) throws Exception {
        RegisterMessage registerMessage = new RegisterMessage();
        registerMessage.setKey(doc.getElementsByTagName("key").item(0).getTextContent());
        registerMessage.setAccount(doc.getElementsByTagName("account").item(0).getTextContent());
        registerMessage.setDeviceId(doc.getElementsByTagName("deviceId").item(0).getTextContent());
        registerMessage.setDeviceType(doc.getElementsByTagName("deviceType").item(0).getTextContent());
        registerMessage.setDeviceModel(doc.getElementsByTagName("deviceModel").item(0).getTextContent());
        return registerMessage;
    }
}
