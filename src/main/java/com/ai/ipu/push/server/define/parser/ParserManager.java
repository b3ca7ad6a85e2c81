/*
 * Parses a raw XML string into a typed message: it reads the type tag, takes a parser for that
 * type from a cache, lets the parser fill the type-specific fields, then sets the common mid,
 * handleKey and timestamp fields. A null return means the type has no parser.
 */
package com.ai.ipu.push.server.define.parser;

import com.ai.ipu.push.server.define.parser.impl.RegisterMessageParser;
import com.ai.ipu.push.server.define.parser.impl.TextMessageParser;
import com.ai.ipu.push.server.define.prot.AbstractMessage;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class ParserManager {

    /**
     * Each parser is created once per type and then reused by all callers and threads, so a parser
     * must not keep state between calls.
     */
    private static Map<String, IMessageParser> messageParsers = new ConcurrentHashMap<String, IMessageParser>();

    public static AbstractMessage parse(String msg) throws Exception {
        //xml parse
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // reject DOCTYPE declarations so no external entities are resolved
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(new ByteArrayInputStream(msg.getBytes("UTF-8")));
        // Uses the first type element anywhere in the document; if there is none, item(0) is null
        // and the call throws.
        String type = doc.getElementsByTagName("type").item(0).getTextContent();
        IMessageParser messageParser = createMessageParser(type);
        if (messageParser == null) {
            return null;
        }
        AbstractMessage message = messageParser.parse(doc);
        message.setMid(doc.getElementsByTagName("mid").item(0).getTextContent());
        message.setHandleKey(doc.getElementsByTagName("handleKey").item(0).getTextContent());
        String timestamp = doc.getElementsByTagName("timestamp").item(0).getTextContent();
        // Empty timestamp text becomes -1, so an empty timestamp element yields -1 while "1500"
        // yields 1500; non-numeric text throws NumberFormatException.
        message.setTimestamp(Long.parseLong(timestamp != null && !timestamp.equals("") ? timestamp : "-1"));
        return message;
    }

    private static IMessageParser createMessageParser(String type) {
        IMessageParser messageParser = null;
        // Only types that have a parser are cached, so reply, file and unknown types go through
        // the chain on every call and return null.
        if (messageParsers.get(type) != null) {
            return messageParsers.get(type);
        }

        if (type.equals("text")) {
            messageParser = new TextMessageParser();
        } else if (type.equals("reply")) {
            // no parser for reply messages
        } else if (type.equals("file")) {
            // no parser for file messages
        } else if (type.equals("register")) {
            messageParser = new RegisterMessageParser();

        }

        if (messageParser != null) {
            messageParsers.put(type, messageParser);
        }
        return messageParser;
    }
}
