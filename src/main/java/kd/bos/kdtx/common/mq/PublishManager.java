package kd.bos.kdtx.common.mq;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * Publishers of branch messages. Scenes named in the setting kdtx.mq.loadbalance.scenes (comma
 * separated) get a queue of their own; all others share the default queue.
 */
public class PublishManager {

    public static final String REGION = "kdtx";
    public static final String DEFAULT_QUEUE = "kdtxDefaultQueue";

    public static Set<String> getloadBalanceScenes() {
        // Entries aren't trimmed, so "a, b" yields "a" and " b". Empty entries, from "a,,b" or
        // from an unset property, are dropped.
        Set<String> scenes = new TreeSet<>(Arrays.asList(System.getProperty("kdtx.mq.loadbalance.scenes", "").split(",")));
        scenes.remove("");
        return scenes;
    }

    public static String getBalanceQueueName(String sceneCode) {
        return "kdtxQueue_" + sceneCode;
    }

    /**
     * A publisher to the queue of this scene.
     */
    public static MessagePublisher getPublisher(String sceneCode) {
        // The setting is re-read on every call, so a change takes effect for the next publisher.
        String queue = getloadBalanceScenes().contains(sceneCode) ? getBalanceQueueName(sceneCode) : DEFAULT_QUEUE;
        return MQFactory.get().createSimplePublisher(REGION, queue);
    }
}
