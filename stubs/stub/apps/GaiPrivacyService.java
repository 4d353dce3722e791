package stub.apps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;

/**
 * Stand-in for the platform's ai/gai GaiPrivacyService (the AI privacy agreements). Keeps in memory the
 * tenant agreement per tenant and the user policy per tenant and user, both of the current
 * RequestContext: isTenantAgree() and isUserAgree() answer the kept flag (false until signed);
 * signPrivacyAgreement("TENANT_PRIVACY_AGREEMENT" | "USER_PRIVACY_POLICY", agree) sets it and answers
 * the flag now held. Another agreement type throws.
 */
public final class GaiPrivacyService {
    private static final String TENANT = "TENANT_PRIVACY_AGREEMENT";
    private static final String USER = "USER_PRIVACY_POLICY";
    private static final Map<String, Boolean> FLAGS = new HashMap<String, Boolean>();

    private GaiPrivacyService() {
    }

    static synchronized void clear() {
        FLAGS.clear();
    }

    public static synchronized Boolean isTenantAgree() {
        return Boolean.TRUE.equals(FLAGS.get(key(TENANT)));
    }

    public static synchronized Boolean isUserAgree() {
        return Boolean.TRUE.equals(FLAGS.get(key(USER)));
    }

    public static synchronized Boolean signPrivacyAgreement(String type, boolean agree) {
        if (!TENANT.equals(type) && !USER.equals(type)) {
            throw new KDBizException("Unknown privacy agreement type " + type + ".");
        }
        FLAGS.put(key(type), agree);
        return agree;
    }

    private static String key(String type) {
        RequestContext rc = RequestContext.get();
        String tenant = rc == null ? null : rc.getTenantId();
        if (TENANT.equals(type)) {
            return TENANT + "/" + tenant;
        }
        return USER + "/" + tenant + "/" + (rc == null ? 0L : rc.getCurrUserId());
    }
}
