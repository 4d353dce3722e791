/*
 * Watches a running interview for stalled activity using delayed background checks on a shared
 * thread pool. addTaskCheckForTimeout queues a task that sleeps one minute and then reads the
 * interview control record. If the record is still in status "10" and was last modified more than
 * a minute ago, a reconnect counter kept in the distributed cache is raised, interruptInterview is
 * called, and a second task is queued that sleeps ten minutes. That second check expires the
 * interview if it is still abnormally interrupted and idle. Reaching three reconnects also expires
 * it, and either ending clears the counter.
 */
package kd.tsc.recru.business.application.interview;

import java.util.Date;
import java.util.concurrent.ExecutorService;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.tsc.recru.business.domain.interview.InterviewControlService;
import kd.tsc.recru.business.domain.interview.InterviewManageService;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.common.enums.aiinterview.InterviewStatusEnum;

public class InterviewTimeoutCheckService {

    private static final Log LOG = LogFactory.getLog(InterviewTimeoutCheckService.class);

    /**
     * Static, so every instance reads and writes the same reconnect counters, stored under keys
     * built by getRedisKey.
     */
    private static final DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("recru_region");

    /**
     * Static pool shared by all instances; each queued task holds a thread for its whole sleep,
     * one minute or ten minutes per interview.
     */
    private static final ExecutorService executorService = ThreadPools.newCachedExecutorService("interview.InterviewTimeoutDetectService", 8, 12);

    private static final long ONE_MINUTE_MILLIS = 60 * 1000L;

    private static final long TEN_MINUTE_MILLIS = 10 * 60 * 1000L;

    /**
     * Nothing is checked at call time; the task waits a minute first. Every call queues an
     * independent task, so two calls for one id produce two checks.
     */
    public void addTaskCheckForTimeout(Long interviewId) {
        Runnable task = new CheckTimeoutTask(interviewId);
        executorService.execute(task);
    }

    /**
     * Only deletes the reconnect counter; tasks already queued or sleeping still run and re-read
     * the control record when they wake.
     */
    public void removeTask(Long interviewId) {
        redisCache.remove(getRedisKey(interviewId));
    }

    class CheckTimeoutTask implements Runnable {
        private final Long interviewId;

        public CheckTimeoutTask(Long interviewId) {
            this.interviewId = interviewId;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(ONE_MINUTE_MILLIS);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag and returning means a shutdownNow during the sleep
                // skips the check entirely.
                Thread.currentThread().interrupt();
                return;
            }
            synchronized (InterviewTimeoutCheckService.class) {
                checkForTimeout(this.interviewId);
            }
        }
    }

    class CheckForEndTask implements Runnable {

        private final Long interviewId;

        public CheckForEndTask(Long interviewId) {
            this.interviewId = interviewId;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(TEN_MINUTE_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            checkForEnd(this.interviewId);
        }
    }

    /**
     * Runs on a pool thread one minute after addTaskCheckForTimeout. It either raises the counter
     * and schedules checkForEnd, expires the interview, or does nothing.
     */
    private void checkForTimeout(Long interviewId) {
        LOG.info("Starting checkForTimeout for interviewId: " + interviewId);
        InterviewControlApp interviewControlApp = new InterviewControlApp();
        InterviewControlService controlService = new InterviewControlService();
        DynamicObject interviewControl = controlService.getInterviewControl(interviewId);

        if (interviewControl == null) {
            LOG.info("Interview control not found for interviewId: " + interviewId);
            return;
        }

        String interviewStatus = interviewControl.getString("interviewstatus");
        LOG.info("Current interview status for interviewId " + interviewId + " is: " + interviewStatus);

        // Only interviews whose control status is "10" are judged; any other status ends the check
        // with no change.
        if (!"10".equals(interviewStatus)) {
            LOG.info("Interview status is not '10'(in progress) for interviewId: " + interviewId);
            return;
        }

        Date modifyTime = interviewControl.getDate("modifytime");
        long requestTime = System.currentTimeMillis();
        long time = modifyTime.getTime();
        boolean isTimeout = false;
        final int RECONNECT_MAX_COUNT = 3;

        // The count is read before any increment, and both branches below use this old value, not
        // the one just written.
        int count = getReconnectCount(interviewId);
        LOG.info("Reconnect count for interviewId " + interviewId + " is: " + count);

        // Example: modify time 90 seconds ago and count 0 gives 90000 > 60000, so the counter
        // becomes 1 and the interview is interrupted.
        if (requestTime - time > ONE_MINUTE_MILLIS && count < RECONNECT_MAX_COUNT) {
            LOG.info("Interview timeout detected for interviewId: " + interviewId + ", incrementing reconnect count");
            setReconnectCount(interviewId, count + 1);
            interviewControlApp.interruptInterview(interviewId);
            isTimeout = true;
        }

        // Because the pre-increment value is tested, the run that raises the count from 2 to 3
        // only interrupts. Termination happens on a later run that reads 3, and it does not depend
        // on how long the record has been idle.
        if (count >= RECONNECT_MAX_COUNT) {
            LOG.info("Maximum reconnect attempts reached for interviewId: " + interviewId + ", terminating interview");

            Date endTime = new Date();
            controlService.updateInterviewControlStatus(interviewId, "30", "More than 3 failed reconnect attempts", endTime);

            InterviewManageService manageService = new InterviewManageService();
            DynamicObject interview = manageService.queryInterview(interviewId);
            HRBaseServiceHelper interviewServiceHelper = new HRBaseServiceHelper("recru_ai_interview");
            interview.set("interviewstatus", InterviewStatusEnum.EXPIRED.getCode());
            interviewServiceHelper.saveOne(interview);
            // Clearing the counter means a later check on the same id starts again from 0.
            removeTask(interviewId);
        } else if (isTimeout) {
            LOG.info("Scheduling checkForEnd task for interviewId: " + interviewId);
            executorService.execute(new CheckForEndTask(interviewId));
        }

        LOG.info("Finished checkForTimeout for interviewId: " + interviewId);
    }

    /**
     * 十分钟后再次检查，如果状态还是异常断开，那么会更新状态为失效
     *
     * @param interviewId
     */
    private void checkForEnd(Long interviewId) {
        // Re-reads both records after the ten-minute wait. It expires the interview only when the
        // control record is still "10", the interview status equals ABNORMAL_INTERRUPTION, and the
        // control record's modify time is more than ten minutes old. A record modified during the
        // wait is left unchanged.
        InterviewControlService controlService = new InterviewControlService();
        DynamicObject interviewControl = controlService.getInterviewControl(interviewId);

        if (interviewControl == null) {
            return;
        }

        String interviewStatus = interviewControl.getString("interviewstatus");
        if (!"10".equals(interviewStatus)) {
            return;
        }

        InterviewManageService manageService = new InterviewManageService();
        DynamicObject interview = manageService.queryInterview(interviewId);

        if (interview == null) {
            return;
        }

        Date modifyTime = interviewControl.getDate("modifytime");
        long requestTime = System.currentTimeMillis();
        long modifyTimeTime = modifyTime.getTime();
        String status = interview.getString("interviewstatus");

        if (HRStringUtils.equals(status, InterviewStatusEnum.ABNORMAL_INTERRUPTION.getCode()) && requestTime - modifyTimeTime > TEN_MINUTE_MILLIS) {
            Date endTime = new Date();
            controlService.updateInterviewControlStatus(interviewId, "30", "reconnect interview has timeout", endTime);
            HRBaseServiceHelper interviewServiceHelper = new HRBaseServiceHelper("recru_ai_interview");
            interview.set("interviewstatus", InterviewStatusEnum.EXPIRED.getCode());
            interviewServiceHelper.saveOne(interview);
            removeTask(interviewId);
        }
    }

    /**
     * shutdownNow interrupts the sleeping tasks, which then return without checking. Because the
     * pool is static, this stops checks for every instance.
     */
    public void shutdown() {
        executorService.shutdownNow();
    }

    private String getRedisKey(Long interviewId) {
        return "interview" + interviewId;
    }

    private int getReconnectCount(Long interviewId) {
        // Counts are stored as decimal strings by setReconnectCount; a missing key counts as 0.
        String countStr = (String) redisCache.get(getRedisKey(interviewId));
        if (countStr == null) {
            countStr = "0";
        }
        return Integer.parseInt(countStr);
    }

    private void setReconnectCount(Long interviewId, int count) {
        redisCache.put(getRedisKey(interviewId), String.valueOf(count));
    }
}
