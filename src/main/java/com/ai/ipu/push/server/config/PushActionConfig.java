/*
 * Maps each action entry of push-action.xml, by name, to its attribute map, and registers it
 * through AbstractConfig on first use of the lazy singleton. getClass and getLimit then look up
 * the class or limit attribute of a named action, returning null if the action or attribute is
 * missing.
 */
package com.ai.ipu.push.server.config;

import com.ai.ipu.common.xml.Dom4jHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushActionConfig extends AbstractConfig {

	private static final String ROOT_PATH = "actions";
	private static final String PUSH_ACTION_CONFIG_FILE = "push-action.xml";
	private static final String PUSH_ACTION_PATH = "action";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_CLASS = "class";
	private static final String ATTR_LIMIT = "limit";
	private static PushActionConfig config;

	private PushActionConfig() throws Exception {
	}

	@Override
	protected Map<String, ?> loadConfig() throws Exception {
		Dom4jHelper dh =
				new Dom4jHelper(this.getClass().getClassLoader()
						.getResourceAsStream(PUSH_ACTION_CONFIG_FILE));

		Map<String, Object> originData = dh.getAll();

		List<Map<String, Object>> datas =
				(List<Map<String, Object>>) originData.get(ROOT_PATH);
		Map<String, Object> attrsMap = null;

		Map<String, Object> datasMap = new HashMap<String, Object>();
		// Each element of the root list holds its attributes under the "action_attr" key; a later
		// action with the same name replaces the earlier one.
		for (Map<String, Object> data : datas) {
			attrsMap = (Map<String, Object>) data.get(PUSH_ACTION_PATH + "_attr");
			datasMap.put((String) attrsMap.get(ATTR_NAME), attrsMap);
		}
		return datasMap;
	}

	protected static PushActionConfig getInstance() throws Exception {
		if (config == null) {
			config = new PushActionConfig();
		}

		return config;
	}

	public static String getClass(String name) throws Exception {
		return getInstance().getAttrValue(name, "class");
	}

	public static String getLimit(String name) throws Exception {
		return getInstance().getAttrValue(name, ATTR_LIMIT);
	}
}
