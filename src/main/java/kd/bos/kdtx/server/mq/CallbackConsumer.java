/*
 * Delivers transaction results to callback classes by reflection: the DtxResult names a class, and
 * a public callback(DtxResult) method on a new instance of it is invoked. For a nested class, an
 * instance of the enclosing class is created first and passed to the nested constructor. The
 * message is acked in finally whatever happens, so a failing callback is logged and never
 * redelivered.
 */
package kd.bos.kdtx.server.mq;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 回调消息消费者
 * 
 * 
 */
public class CallbackConsumer implements MessageConsumer {

	private static final String METHOD_NAME = "callback";
	private Log logger = LogFactory.getLog(CallbackConsumer.class);

	@Override
	public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
		DtxResult result = (DtxResult) body;
		String callbackClassName = result.getCallbackClassName();
		String xid = result.getXid();
		try {
			if (result.isInnerClass()) {
				innerInvoke(callbackClassName, result);
			} else {
				normalInvoke(callbackClassName, result);
			}
		} catch (InvocationTargetException e){
			// The reflection wrapper is unwrapped so the callback's own exception is logged.
			logger.error("transaction [{}] callback error",xid, e.getTargetException() );
			return;
		} catch (Exception e) {
			logger.error("transaction [{}] callback error",xid, e);
			return;
		}finally {
			acker.ack(messageId);
		}
	}

	@SuppressWarnings("SameParameterValue")
	private void innerInvoke(String className,DtxResult result) throws Exception {

		// Example: "a.B$C" yields "a.B". A name without "$" makes indexOf return -1, and substring
		// throws; that exception is logged like any other.
		String outClassName = className.substring(0, className.indexOf("$"));

		Class<?> outClass = Class.forName(outClassName);
		Object  outObj = outClass.newInstance();

		Class<?> innerClass =Class.forName(className);
		// The first declared constructor is called with only the enclosing instance, which matches
		// a non-static inner class whose constructor takes just that argument.
		Constructor<?> innerConstructor = innerClass.getDeclaredConstructors()[0];

		innerConstructor.setAccessible(true);
		Object innerObj = innerConstructor.newInstance(outObj);

		Method innerInvokeMethod = innerClass.getMethod(METHOD_NAME,DtxResult.class);

		innerInvokeMethod.setAccessible(true);
		innerInvokeMethod.invoke(innerObj,result);

	}

	@SuppressWarnings("SameParameterValue")
	private static void normalInvoke(String className,DtxResult result) throws Exception {
		Class<?> clazz = Class.forName(className);
		Object obj = clazz.newInstance();
		// getDeclaredMethod finds only methods declared on this class itself, and the class needs
		// an accessible no-arg constructor for newInstance.
		clazz.getDeclaredMethod(METHOD_NAME,DtxResult.class).invoke(obj,result);
	}
}
