/*
 * Generates the MQ consumer XML for region "kdtx". It declares the default queue plus one queue
 * per load-balanced scene, each consumed by BranchConsumer at the configured concurrency. It ends
 * with the callback queue served by CallbackConsumer.
 */
package kd.bos.kdtx.server.mq;

import java.util.Set;

import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.mq.PublishManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.partition.MQConfig;

/**
 * 生成消费者配置mq-config
 *          
 */
public class ConsumerRegistryService implements MQConfig {

    private static final Log logger = LogFactory.getLog(ConsumerRegistryService.class);

    @Override
    public String generateConfig() {
        StringBuilder builder = new StringBuilder("<root><region name=\"kdtx\">");
        builder.append("<queue name=\"kdtxDefaultQueue\" appid=\"bos\" >");
        builder.append("<consumer class=\"" + BranchConsumer.class.getName() + "\"  concurrency=\""
                + DtxConfig.getBranchConsumerConcurrency() + "\"></consumer>");
        builder.append("</queue>");
        Set<String> scenesLoadBalance = PublishManager.getloadBalanceScenes();
        // With no load-balanced scenes, only the default queue and the callback queue are
        // declared.
        for(String scene : scenesLoadBalance){
            String queueName = PublishManager.getBalanceQueueName(scene);
            builder.append("<queue name=\"" + queueName + "\" appid=\"" + "bos" + "\" >");
            builder.append("<consumer class=\"" + BranchConsumer.class.getName() + "\"  concurrency=\""
                    + DtxConfig.getBranchConsumerConcurrency() + "\"></consumer>");
            builder.append("</queue>");
        }
        appendCallbackQueue(builder);
        builder.append("</region></root>");
        String mqConfig = builder.toString();
        // The complete generated XML is logged at info level on every call.
        logger.info("inject kdtx mqconfig :" + mqConfig);
        return mqConfig;
    }

    private void appendCallbackQueue(StringBuilder builder){
        String notExistAppId = "abcddcbakdtx";	// 这里将appId设置为一个不存在的值，使得callback消息不会真正参与到消息的投递与消费
        builder.append("<queue name=\"" + "callback" + "\" appid=\"" + notExistAppId  + "\" >");
        // The callback queue gets a single consumer regardless of the branch concurrency setting.
        builder.append("<consumer class=\"" + CallbackConsumer.class.getName() + "\"  concurrency=\"" + 1 + "\"></consumer>");
        builder.append("</queue>");
    }

}
