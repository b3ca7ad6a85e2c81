/*
 * Turns a parsed XML message document into a typed message object.
 */
package com.ai.ipu.push.server.define.parser;

import com.ai.ipu.push.server.define.prot.AbstractMessage;

import org.w3c.dom.Document;

public interface IMessageParser {
	
	public AbstractMessage parse(Document doc) throws Exception;

}
