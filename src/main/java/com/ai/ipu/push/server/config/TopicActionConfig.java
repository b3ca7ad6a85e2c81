/*
 * Maps each action entry of topic-action.xml, by name, to its attribute map, stored through
 * AbstractConfig when the lazy singleton is first built. getClass returns a named action's class
 * attribute, and isFlush returns its isflush attribute as a boolean.
 */
package com.ai.ipu.push.server.config;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.common.xml.Dom4jHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicActionConfig extends AbstractConfig {

	private static final String TOPIC_ACTION_CONFIG_FILE = "topic-action.xml";
	private static final String ROOT_PATH = "actions";
	private static final String TOPIC_ACTION_PATH = "action";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_CLASS = "class";
	private static final String ATTR_FLUSH = "isflush";
	private static TopicActionConfig config;

	private TopicActionConfig() throws Exception {
	}

	@Override
	protected Map<String, ?> loadConfig() throws Exception {
		Dom4jHelper dh =
				new Dom4jHelper(this.getClass().getClassLoader()
						.getResourceAsStream(TOPIC_ACTION_CONFIG_FILE));

		Map<String, Object> originData = dh.getAll();

		List<Map<String, Object>> datas =
				(List<Map<String, Object>>) originData.get(ROOT_PATH);
		Map<String, Object> attrsMap = null;

		Map<String, Object> datasMap = new HashMap<String, Object>();
		// As in the push actions file, attributes sit under "action_attr", and a duplicate name
		// keeps the last entry.
		for (Map<String, Object> data : datas) {
			attrsMap = (Map<String, Object>) data.get(TOPIC_ACTION_PATH + "_attr");
			datasMap.put((String) attrsMap.get(ATTR_NAME), attrsMap);
		}
		return datasMap;
	}

	protected static TopicActionConfig getInstance() throws Exception {
		if (config == null) {
			config = new TopicActionConfig();
		}

		return config;
	}

	public static String getClass(String name) throws Exception {
		return getInstance().getAttrValue(name, "class");
	}

	/**
	 * 读取配置文件中关于topic重置的标签，true:进行重置，false：不进行重置
	 * 
	 * @param name 消息类型
	 * @return 是否进行重置
	 */
	public static boolean isFlush(String name) throws Exception {
		String isFlush = getInstance().getAttrValue(name, ATTR_FLUSH);
		// An isflush value that StringUtil.isEmpty judges empty defaults to true. Otherwise only
		// "true", in any letter case, gives true, so "TRUE" resets and "yes" does not.
		return StringUtil.isEmpty(isFlush) ? true : Boolean.parseBoolean(isFlush);
	}
}
