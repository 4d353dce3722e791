/*
 * Runs configured AI processes through the platform's process service and looks up a process id
 * from its number. Callers first resolve an id with getProcessId, then pass it with optional input
 * and string parameters to one of the syncCallGPTProcess overloads. Both overloads log the elapsed
 * time and return the raw result map; remote failures are not caught here.
 */
package kd.tsc.recru.business.infra.aiplatform;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.application.interview.InterviewControlApp;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRMServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;

/**
 * HR 调用智能执行过程的统一入口
 */
public class AIProcessService {
    private final Log LOGGER = LogFactory.getLog(InterviewControlApp.class);
    private static final HRBaseServiceHelper GAI_PROCESS_HELPER =
            new HRBaseServiceHelper("gai_process");

    public Map<String, Object> syncCallGPTProcess(long processId, String input, Map<String, String> param) {
        // Empty input short-circuits to an empty map without any remote call.
        if (HRStringUtils.isEmpty(input)) {
            return new HashMap<>(0);
        }
        long start = System.currentTimeMillis();
        Map<String, Object> map = (Map<String, Object>) HRMServiceHelper.invokeBizService("ai",
                "gai", "GaiProcessService",
                "syncCall", processId, input, param);
        LOGGER.info("AIInterviewControlService.syncCallGPTProcess# ={}, invoke GPT cost {}ms ",
                processId, (System.currentTimeMillis()-start));
        return map;

    }


    public Map<String, Object> syncCallGPTProcess(long processId, Map<String, String> param) {
        long start = System.currentTimeMillis();
        // Sends null as the input, and unlike the other overload does no input check first.
        Map<String, Object> map = (Map<String, Object>) HRMServiceHelper.invokeBizService("ai",
                "gai", "GaiProcessService",
                "syncCall", processId, null, param);
        LOGGER.info("AIInterviewControlService.syncCallGPTProcess# ={}, invoke GPT cost {}ms ",
                processId, (System.currentTimeMillis()-start));
        return map;
    }


    public long getProcessId(String processNumber) {
        DynamicObject process = GAI_PROCESS_HELPER.queryOne("id", new QFilter("number", "=", processNumber));
        // Returns 0 when no process has this number, so callers treat 0 as not found.
        if (process == null) {
            return 0;
        }
        return process.getLong("id");
    }
}
