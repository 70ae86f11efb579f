/* Stand-in for the host platform's rejection handler: a task the pool cannot take is dropped. */
package kd.bos.resource.balancer.allocator.threadpool;

import java.util.concurrent.ThreadPoolExecutor;

public class DiscardPolicyRejectedHandler extends ThreadPoolExecutor.DiscardPolicy {
}
