/*
 * Reads the topic entries of kafka-topic-config.xml once, on the first getTopics call, and serves
 * them from a cached singleton. Unlike the other config classes it does not extend AbstractConfig,
 * so nothing goes into the shared registry.
 */
package com.ai.ipu.push.server.config;

import com.ai.ipu.common.xml.Dom4jHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KafkaTopicConfig {

    private static final String ROOT_PATH = "configs";
    private static final String KAFKA_TOPIC_GONFIG_FILE =
            "kafka-topic-config.xml";
    private static final String TOPIC_PATH = "/topics/topic";
    private static KafkaTopicConfig config;

    private Map<String, Object> datasMap;

    protected KafkaTopicConfig() throws Exception {
        // 需要获取对应的配置文件
        Dom4jHelper dh = new Dom4jHelper(
                this.getClass().getClassLoader().getResourceAsStream(
                        KAFKA_TOPIC_GONFIG_FILE));

        datasMap = new HashMap<String, Object>();
        // The lookup path resolves to "configs/topics/topic". The attribute list is stored under
        // the "/topics/topic" key, which getTopics reads back with the same constant.
        datasMap.put(TOPIC_PATH, dh.getAttributes(ROOT_PATH + TOPIC_PATH));
    }

    protected static KafkaTopicConfig getInstance() throws Exception {
        if (config == null) {
            config = new KafkaTopicConfig();
        }

        return config;
    }

    public Map<String, Object> getDatasMap() {
        return datasMap;
    }

    /**
     * 获取推送消息KAFAK所有TOPIC的列表
     */
    public static List<Map<String, String>> getTopics() throws Exception {
        return (List<Map<String, String>>) getInstance().getDatasMap()
                .get(TOPIC_PATH);
    }
}
