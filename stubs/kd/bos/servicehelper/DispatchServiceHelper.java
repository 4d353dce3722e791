package kd.bos.servicehelper;

import stub.apps.Apps;

/**
 * Stand-in for the platform's kd.bos.servicehelper.DispatchServiceHelper: invokeBizService calls a
 * service of another cloud and app. Here it reaches the stand-ins of those apps in stub.apps
 * (ai/gai model, knowledge and privacy; ai/aicc rerank; tsc/tsirm adverts; isc/iscb HR archive);
 * an unknown service or method throws a KDBizException.
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... paras) {
        return Apps.invoke(cloudId, appId, serviceName, methodName, paras);
    }
}
