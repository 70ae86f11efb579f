/*
 * Stand-in for the host platform's start of this plug-in: creates and starts its services as the
 * platform's lifecycle would, hands its MQ consumer config to the MQ, and stays up while the
 * scheduled tasks run. Settings come as system properties (see README).
 */
package kd.bos.framework.lifecycle;

import kd.bos.kdtx.server.mq.ConsumerRegistryService;
import kd.bos.kdtx.server.service.CheckService;
import kd.bos.kdtx.server.service.TCRegisterService;
import kd.bos.kdtx.server.tasks.KdtxTaskService;
import kd.bos.mq.MQFactory;

public class ServiceHost {
    public static void main(String[] args) throws InterruptedException {
        for (Service service : new Service[]{new TCRegisterService(), new KdtxTaskService(), new CheckService()}) {
            service.start();
        }
        MQFactory.get().register(new ConsumerRegistryService());
        Thread.currentThread().join();
    }
}
