/*
 * Scheduled job that runs two interview status refreshes in order, each on a new
 * InterviewManageApp: first refreshInterviewStatusByQFilters with a null filter argument, then
 * refreshInterviewStatusForTimeout. Log lines mark the start and the end of the run.
 */
package kd.tsc.recru.business.application.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tsc.recru.business.application.interview.InterviewManageApp;

public class RefreshInterviewTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(RefreshInterviewTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("RefreshInterviewTask execute");
        new InterviewManageApp().refreshInterviewStatusByQFilters(null);
        new InterviewManageApp().refreshInterviewStatusForTimeout();
        LOG.info("RefreshInterviewTask execute end");
    }
}
