/*
 * Forwards a call to a service of another cloud and app through the platform dispatcher.
 */
package kd.tsc.recru.business.infra.util;

import kd.bos.servicehelper.DispatchServiceHelper;

public class HRMServiceHelper {
	/**
	 * 调用业务服务
	 *
	 * @param cloudId    服务提供方的云标识
	 * @param appId      服务提供方的应用标识
	 * @param serviceName 服务名称
	 * @param methodName 服务方法名称
	 * @param paras      请求参数
	 * @return 返回请求结果
	 */
	public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
		// The result is cast unchecked to whatever T the caller expects, so a wrong type only
		// fails where the caller uses the value.
		return (T) DispatchServiceHelper.invokeBizService(
				cloudId,
				appId,
				serviceName,
				methodName,
				paras);
	}
}
