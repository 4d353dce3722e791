/**
 * Stand-in support: the platform's sign-in and request end. login makes the current thread's RequestContext
 * (also the default of threads that have none); awaitPoolTasks waits (bounded) for the tasks submitted to
 * ThreadPools, so the next call sees their work.
 */
package stub;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPools;

public final class Session {
    private Session() {
    }

    public static RequestContext login(long userId, String accountId, String tenantId) {
        return RequestContext.signIn(userId, accountId, tenantId);
    }

    /** Returns true when every pool task finished within the time. */
    public static boolean awaitPoolTasks(long timeoutMillis) {
        return ThreadPools.awaitIdle(timeoutMillis);
    }
}
