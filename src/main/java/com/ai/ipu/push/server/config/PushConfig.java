/*
 * Serves settings from push-config.xml in two ways. The base constructor stores each named config
 * entry in the shared registry, and the constructor body then reads the file again to keep the
 * limit-host attribute list in datasMap. The static getters create the singleton lazily, and
 * datasMap also caches the enableLog flag, which setEnableLog can overwrite at runtime.
 */
package com.ai.ipu.push.server.config;

import com.ai.ipu.common.xml.Dom4jHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushConfig extends AbstractConfig {

	private static final String ROOT_PATH = "configs";
	private static final String PUSH_GONFIG_FILE = "push-config.xml";
	private static final String CONFIG_PATH = "config";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_VALUE = "value";
	private static final String LIMIT_HOST_PATH = "/limit-hosts/limit-host";
	private static PushConfig config;

	private Map<String, Object> datasMap;

	protected PushConfig() throws Exception {
		// 需要获取对应的配置文件
		Dom4jHelper dh =
				new Dom4jHelper(this.getClass().getClassLoader()
						.getResourceAsStream(PUSH_GONFIG_FILE));

		datasMap = new HashMap<String, Object>();
		datasMap.put(LIMIT_HOST_PATH, dh.getAttributes(ROOT_PATH + LIMIT_HOST_PATH));
	}

	@Override
	protected Map<String, ?> loadConfig() throws Exception {
		Dom4jHelper dh =
				new Dom4jHelper(this.getClass().getClassLoader()
						.getResourceAsStream(PUSH_GONFIG_FILE));

		Map<String, Object> originData = dh.getAll();

		List<Map<String, Object>> configs =
				(List<Map<String, Object>>) originData.get(ROOT_PATH);
		Map<String, Object> attrsMap = null;

		Map<String, Object> configsMap = new HashMap<String, Object>();
		for (Map<String, Object> config : configs) {
			attrsMap = (Map<String, Object>) config.get(CONFIG_PATH + "_attr");
			// Entries without "config_attr" are skipped, so elements lacking attributes do not
			// enter the registry.
			if (attrsMap != null) {
				configsMap.put((String) attrsMap.get(ATTR_NAME), attrsMap);
			}
		}
		return configsMap;
	}

	protected static PushConfig getInstance() throws Exception {
		if (config == null) {
			config = new PushConfig();
		}

		return config;
	}

	public Map<String, Object> getDatasMap() {
		return datasMap;
	}

	/**
	 * 获取所有的限制IP
	 */
	public static List<Map<String, String>> getLimitHosts() throws Exception {
		return (List<Map<String, String>>) getInstance().getDatasMap().get(LIMIT_HOST_PATH);
	}

	/**
	 * Falls back to _default only when the value is null; an empty string is returned unchanged.
	 */
	public static String getValue(String name, String _default)
			throws Exception {
		String value = getValue(name);
		return value == null ? _default : value;
	}

	public static String getValue(String name) throws Exception {
		return getInstance().getAttrValue(name, ATTR_VALUE);
	}

	public static Map<String, ?> getConfig() throws Exception {
		getInstance();
		return configsMap.get(PushConfig.class.getSimpleName());
	}

	public static boolean isCluster() throws Exception {
		// Any value other than the exact text "false" counts as clustered, so a missing isCluster
		// entry, or "False", yields true.
		return !"false".equals(getValue("isCluster"));
	}

	public static boolean getEnableLog() {
		boolean result = false;
		try {
			// The flag is cached on the first call, and after that the file value is not read
			// again. If the entry is missing, null is cached and the flag reads as enabled; any
			// exception leaves the result false.
			if (!getInstance().getDatasMap().containsKey("enableLog")) {
				getInstance().getDatasMap().put("enableLog", getValue("enableLog"));
			}
			result =
					!"false".equals(getInstance().getDatasMap()
							.get("enableLog"));
		} catch (Exception e) {
			// ignore
		}

		return result;
	}

	public static void setEnableLog(String enableLog) {
		try {
			getInstance().getDatasMap().put("enableLog", enableLog);
		} catch (Exception e) {
			// ignore
		}
	}
}
