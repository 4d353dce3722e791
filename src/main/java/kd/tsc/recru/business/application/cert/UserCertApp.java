/*
 * Decides whether the current user may use the AI recruit assistant and reports the outcome as a
 * map with status, expire and, on failure, errorMessage. The checks run in a fixed order: a
 * configuration bypass, then an expiry check on either license group number, then a per-user check
 * by group ID alongside a group check by number. A license found by either of the last two checks
 * passes.
 */
package kd.tsc.recru.business.application.cert;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.business.infra.util.HRStringUtils;

public class UserCertApp {

    /**
     * AI招聘助手授权组ID
     */
    private static final long  AI_RECRUIT_CERT_GROUP_ID = 2289462384491804672L;

    /**
     *  AI招聘助手授权组编码（旧版）
     */
    private static final String AI_RECRUIT_CERT_GROUP_NUMBER = "HR_AIRAAG";

    /**
     *  AI招聘助手套件授权组编码 8版
     */
    private static final String AI_RECRUIT_CERT_GROUP_NUMBER_V8 = "HR_AIRA_KIT";

    /**
     * AI招聘助手软件授权校验,当前用户是否满足校验
     * @return 校验结果（status、expire、errorMessage）
     */
    public static Map<String, Object> checkUserAiRecruitCert() {
        // The map starts as a pass, and each failing branch sets status to false before returning.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("status", true);
        resultMap.put("expire", false);

        // Any non-blank value of the "cert" configuration skips every license check and returns
        // the pass result.
        if (!HRStringUtils.isBlank(CommonUtils.getValueByConfigNum("cert"))) {
            return resultMap;
        }

        // 许可验证已过期
        if (LicenseServiceHelper.isLicenseVerificationTime(AI_RECRUIT_CERT_GROUP_NUMBER) || LicenseServiceHelper.isLicenseVerificationTime(AI_RECRUIT_CERT_GROUP_NUMBER_V8)) {
            // expire is set to true only on this expiry branch. Every other failure leaves it
            // false.
            resultMap.put("expire", true);
            resultMap.put("status", false);
            resultMap.put("errorMessage", ResManager.loadKDString("系统检测到产品正版验证已过期，无法进行该操作。为保证本软件产品的合法使用，请您联系系统管理员下载更新许可后导入到产品端进行验证。", "UserCertService_1", "tsc-recru-business", new Object[0]));
            return resultMap;
        }
        // 获取当前用户的许可校验结果
        long userId = RequestContext.get().getCurrUserId();
        // The first check asks whether this user is in the group by ID. The second checks the
        // newer group by number and is not tied to the user.
        LicenseCheckResult licenseCheckResult7 = LicenseServiceHelper.checkUserInGroup(userId, AI_RECRUIT_CERT_GROUP_ID);
        LicenseCheckResult licenseCheckResult8 = LicenseServiceHelper.checkGroup(AI_RECRUIT_CERT_GROUP_NUMBER_V8);

        // 两种许可校验均无结果
        if (null == licenseCheckResult7 && null == licenseCheckResult8) {
            resultMap.put("status", false);
            resultMap.put("errorMessage", ResManager.loadKDString("许可校验异常，请联系管理员。", "UserCertService_0", "tsc-recru-business", new Object[0]));
            return resultMap;
        }

        // 当前人员拥有AI招聘助手授权 -- 直接返回
        if ((null != licenseCheckResult7 && licenseCheckResult7.getHasLicense()) || (null != licenseCheckResult8 && licenseCheckResult8.getHasLicense())) {
            return resultMap;
        }

        // 当前人员没有使用AI招聘助手授权
        String errorMessage = licenseCheckResult7 == null ? licenseCheckResult8.getMsg() : licenseCheckResult7.getMsg() ;
        resultMap.put("status", false);
        resultMap.put("errorMessage", errorMessage);
        return resultMap;
    }

}
