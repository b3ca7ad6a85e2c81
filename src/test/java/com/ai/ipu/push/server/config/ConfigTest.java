/*
 * Loads the configuration files from the test classpath and checks the values other classes depend
 * on. These are push settings and their defaults, the table from action name to class, topic
 * handler flags, Kafka topics, and Netty server numbers.
 */
package com.ai.ipu.push.server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.topic.impl.DefineTopicResponse;

import java.util.Collections;

import org.junit.Test;

public class ConfigTest {

    @Test
    public void pushConfigReadsValuesFlagsAndLimitHosts() throws Exception {
        assertEquals("http://127.0.0.1:8090/", PushConfig.getValue("mgmtServer"));
        // The two-argument form returns the given default when a key is missing.
        assertEquals("fallback", PushConfig.getValue("udpLogHost", "fallback"));
        assertTrue(PushConfig.getLimitHosts().isEmpty());
        assertFalse(PushConfig.isCluster());
        // Removing the key shows that a missing isCluster setting reads as true.
        PushConfig.getConfig().remove("isCluster");
        assertTrue("isCluster absent means true", PushConfig.isCluster());
        assertFalse(PushConfig.getEnableLog());
        // Logging is switched on by passing the text "true".
        PushConfig.setEnableLog("true");
        assertTrue(PushConfig.getEnableLog());
    }

    @Test
    public void pushActionConfigNamesEveryAction() throws Exception {
        for (String action : new String[] {"PublishAll", "PublishById", "PublishByTopic", "SubscribeById", "UnsubscribeById",
                "QueryTopicById", "DisconnectAll", "DisconnectById", "DisconnectByTopic", "DefineNotifyAll"}) {
            // Each name must map to a class name that loads and implements IPushAction. An unknown
            // name maps to null, which the HTTP side answers as a configuration error.
            assertTrue(action, IPushAction.class.isAssignableFrom(Class.forName(PushActionConfig.getClass(action))));
        }
        assertNull(PushActionConfig.getClass("NoSuchAction"));
    }

    @Test
    public void topicKafkaAndNettyConfigsReadTheShippedFiles() throws Exception {
        assertEquals(DefineTopicResponse.class.getName(), TopicActionConfig.getClass("define"));
        // A topic entry without an isflush setting reads as true.
        assertTrue("isflush absent means true", TopicActionConfig.isFlush("define"));
        // Kafka topics come back as a list of attribute maps; here there is one entry, named
        // "push".
        assertEquals(Collections.singletonList(Collections.singletonMap("name", "push")), KafkaTopicConfig.getTopics());
        assertEquals(1024, NettyServerConfig.getSoBacklog());
        assertEquals(300, NettyServerConfig.getChannelIdleTimeout());
    }
}
