/*
 * Schedules a single delayed timeout check for an interview that is waiting on an answer. Each
 * task sleeps two minutes on a static pool shared by all instances, then reloads the session. If
 * the session is still in status "10" and unchanged for over two minutes, the interview is
 * interrupted through InterviewSessionApp. shutdown stops that shared pool for every instance.
 */
package kd.tsc.recru.business.application.edu.interview;

import java.util.Date;
import java.util.concurrent.ExecutorService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.threads.ThreadPools;
import kd.tsc.recru.business.domain.edu.interview.InterviewSessionService;

/**
 * <p>Description: 交互中的等待回答的时候。超时检查服务</p>
 */
public class InterviewTimeoutCheckService {

    private static final ExecutorService executorService =
            ThreadPools.newCachedExecutorService("interview.edu.InterviewTimeoutDetectService",
                    8, 12);
    private static final long TWO_MINUTE_MILLIS = 1000L * 60 * 2;

    /**
     * 添加检查任务
     * @param interviewId 面试Id
     */
    public void addTaskCheckForTimeout(Long interviewId) {
        Runnable task = new CheckTimeoutTask(interviewId);
        executorService.execute(task);
    }

    private void checkForTimeout(Long interviewId) {
        InterviewSessionApp interviewSessionApp = new InterviewSessionApp();
        InterviewSessionService sessionService = new InterviewSessionService();
        DynamicObject interviewSession = sessionService.getInterviewSession(interviewId);
        if (interviewSession == null) {
            return;
        }
        // 仅会话状态为10时才需要使用超时机制
        String interviewStatus = interviewSession.getString("sessionstatus");
        if (!"10".equals(interviewStatus)) {
            return;
        }
        Date modifyTime = interviewSession.getDate("modifytime");
        // 当前时间戳
        long requestTime = System.currentTimeMillis();
        // 会话最后一次变更的时间戳
        long time = modifyTime.getTime();
        //  当距离上一次交互超过两分钟，那么直接挂断
        if (requestTime - time > TWO_MINUTE_MILLIS) {
            interviewSessionApp.interruptInterview(interviewId);
        }
    }

    public void shutdown() {
        executorService.shutdownNow();
    }

    class CheckTimeoutTask implements Runnable {

        private final Long interviewId;

        public CheckTimeoutTask(Long interviewId) {
            this.interviewId = interviewId;
        }

        @Override
        public void run() {
            try {
                // The sleep holds a pool thread for the whole wait. If it is interrupted, for
                // example by shutdownNow, the flag is restored and the check is skipped.
                Thread.sleep(TWO_MINUTE_MILLIS);
            } catch (InterruptedException e) {
                // 处理中断异常
                Thread.currentThread().interrupt();
                return;
            }
            checkForTimeout(interviewId);
        }
    }


}
