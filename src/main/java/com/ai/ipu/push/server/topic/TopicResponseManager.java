/*
 * Resolves the handlers that respond to published topics. Named handlers are loaded by fully
 * qualified class name, created once and kept in a concurrent cache, so every later lookup of the
 * same name returns the same shared instance. Alongside them sits one replaceable default handler,
 * which falls back to a no-op implementation when none has been set.
 */
package com.ai.ipu.push.server.topic;

import com.ai.ipu.basic.instance.InstanceManager;
import com.ai.ipu.push.server.topic.impl.DefaultTopicResponse;
import com.ai.ipu.push.server.util.PushServerException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Topic响应处理类管理器
 *
 *
 */
public class TopicResponseManager {

    /**
     * 默认Topic响应处理器
     */
    private static ITopicResponse defaultTopicResponse = null;

    /**
     * 已创建的Topic响应处理器
     */
    private static Map<String, ITopicResponse> instances = new ConcurrentHashMap<String, ITopicResponse>();

    /**
     * 构造方法
     */
    private TopicResponseManager() {
        // Throwing here keeps the class static-only, even when the constructor is reached through
        // reflection.
        throw new PushServerException("TopicResponseManager无法被实例化");
    }

    /**
     * 创建Topic响应处理器
     *
     * @param className
     *            类名
     * @return Topic响应处理器
     * @throws Exception
     *             创建异常
     */
    public static ITopicResponse createTopicResponse(String className) throws Exception {
        // Lock-free first read; only a cache miss goes on to take the lock below.
        ITopicResponse topicResponse = instances.get(className);
        if (topicResponse == null) {
            synchronized (instances) {
                // Re-checking under the lock stops two threads that both missed from each creating
                // and storing an instance for one class name.
                if (instances.get(className) == null) {
                    // An unknown name fails with ClassNotFoundException, and a class that does not
                    // implement ITopicResponse fails with ClassCastException on the next line.
                    Class<?> clazz = Class.forName(className);
                    topicResponse = (ITopicResponse) InstanceManager.createBean(clazz);
                    instances.put(className, topicResponse);
                }
            }
        }
        // Reads the map again instead of returning the local, so a thread that found the entry
        // already filled under the lock still returns the stored instance.
        return instances.get(className);
    }

    /**
     * 取得Topic响应默认处理器
     *
     * @return Topic响应默认处理器
     */
    public static ITopicResponse getDefaultTopicResponse() {
        // Lazily installs the no-op handler when nothing was set, or when null was passed to the
        // setter.
        if (defaultTopicResponse == null) {
            defaultTopicResponse = new DefaultTopicResponse();
        }
        return defaultTopicResponse;
    }

    /**
     * 设置Topic响应默认处理器
     *
     * @param defaultTopicResponse
     *            Topic响应默认处理器
     */
    public static void setDefaultTopicResponse(ITopicResponse defaultTopicResponse) {
        TopicResponseManager.defaultTopicResponse = defaultTopicResponse;
    }

}
