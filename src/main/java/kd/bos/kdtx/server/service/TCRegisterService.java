/*
 * Lifecycle service that, on a node running as the distributed transaction server, makes sure the
 * node carries the transaction app id and then registers RPC endpoints with the framework's
 * service registry. The constructor adds the app id to the instance's app list when needed. Start
 * then registers the transaction dispatch provider, backed by TxDispatchServiceImpl, and after it
 * a consumer of the branch dispatch service. On any other node, start only writes log lines.
 */
package kd.bos.kdtx.server.service;

import java.util.Arrays;

import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.config.MServiceRegisterConfig;
import kd.bos.kdtx.common.constant.AppInfo;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.kdtx.common.util.AppUtils;
import kd.bos.kdtx.server.service.impl.TxDispatchServiceImpl;
import kd.bos.service.register.ServiceRegister;

/**
 * tcc服务节点调用bos框架注册的节点（bos框架服务启动通过继承Service接口）
 * 服务提供者在此注册服务提供者
 *
 */
public class TCRegisterService implements Service {
	

	public TCRegisterService() {
		//add appid.
		if(AppUtils.isTCCServer()) {
			// The id is added only when the instance runs with split apps, already lists at least
			// one id, and does not yet include the transaction app id; an empty id list is left
			// untouched.
			if (Instance.isAppSplit() && Instance.getAppIds().length > 0 && !Arrays.asList(Instance.getAppIds()).contains(AppInfo.APP_ID.getName())) {
				Instance.addAppIds(AppInfo.APP_ID.getName());
			}
		}
	}
	
    @Override
    public String getName() {
        return TCRegisterService.class.getSimpleName();
    }

    @Override
    public void start() {
    	ExceptionLogger.info(TCRegisterService.class,"dtx server register start.");
		if(AppUtils.isTCCServer()) {	
			ExceptionLogger.info(TCRegisterService.class,"this node is a dtx server.");
			registerRpc();
			ExceptionLogger.info(TCRegisterService.class,"dtx server register finish.");
		}
		ExceptionLogger.info(TCRegisterService.class,"dtx server register end.");
	}
    
    @Override
    public void stop() {
    }

    @Override
    public boolean isStarted() {
        // Always reports false, even after start has registered the services.
        return false;
    }
    
    /**
     * Registers the transaction dispatch provider and the consumer of the participants' branch
     * dispatch service.
     */
    private void registerRpc() {
    	// 分布式事务服务提供方注册服务提供者，调用bos框架提供方法
    	registerTCCTxService();
    	registerTCCBranchConsumer();
	}
    
    
    /**
     * 注册TCC分支调用服务消费者，bos框架调用
     */
	private void registerTCCBranchConsumer() {
		MServiceRegisterConfig mServiceRegisterConfig = MServiceRegisterConfig.getTCCBranchDispatchServiceConsumerConfig();
		// The consumer is registered under the simple name of the branch dispatch interface, using
		// a preset consumer config rendered to a string.
		ServiceRegister.registerConsumer(DtxBranchDispatchService.class.getSimpleName(), mServiceRegisterConfig.toString());
	}
	
	/**
     * 注册TCC事务服务提供方
     */
	private void registerTCCTxService() {
		//1.构建服务配置
		MServiceRegisterConfig mServiceRegisterConfig = MServiceRegisterConfig
				.getMServiceServiceConfig(DtxTxDispatchService.class.getName(), TxDispatchServiceImpl.class.getName());
		// Timeout and retry counts come from DtxConfig as integers and are passed to the config as
		// strings; the app id ties the provider to the transaction app, and the whole config is
		// sent to the registry through toString.
		mServiceRegisterConfig.setServiceTimeout(Integer.toString(DtxConfig.getTxDispatchServiceTimeout()));
        mServiceRegisterConfig.setServiceRetries(Integer.toString(DtxConfig.getTxDispatchServiceRetries()));
		mServiceRegisterConfig.setAppId(AppInfo.APP_ID.getName());
		//2.注册服务
		ServiceRegister.registerService(DtxTxDispatchService.class.getSimpleName(), mServiceRegisterConfig.toString());
	}
	
	
    
}
