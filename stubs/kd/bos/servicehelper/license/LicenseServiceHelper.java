/**
 * Stand-in for the platform's kd.bos.servicehelper.license.LicenseServiceHelper: a licence server that holds no
 * licence. No user or group is licensed, the verification time is not reached, and there is no product licence.
 */
package kd.bos.servicehelper.license;

import java.util.HashMap;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    /** Whether the group's licence verification has expired: never, as no licence was imported. */
    public static boolean isLicenseVerificationTime(String groupNumber) {
        return false;
    }

    /** The user is not in the licence group: no user holds a licence here. */
    public static LicenseCheckResult checkUserInGroup(long userId, long groupId) {
        return new LicenseCheckResult(Boolean.FALSE,
                "用户[" + userId + "]未分配许可分组[" + groupId + "]的许可，请联系管理员分配许可。");
    }

    /** The group holds no licence. */
    public static LicenseCheckResult checkGroup(String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE, "许可分组[" + groupNumber + "]没有可用的许可，请联系管理员导入许可。");
    }

    /** The product licence's information: empty, there is no product licence (no productNo). */
    public static Map<String, String> getProductInfo() {
        return new HashMap<>();
    }
}
