/*
 * Reports used counts for a set of SKUs through skuRightService and reads their remaining quota.
 * Each report builds a parameter map from the license product number and configured codes, then
 * saves a local record with status "A" in one transaction. It then calls the report service
 * between transactions, and in a second transaction marks the record "B" or "C" and, on success,
 * links the caller's business ids to the request id. A negative count with a rollback business id
 * looks up that earlier request so its id and time go into the report. Exceptions in either
 * transaction become a map with status "0" and a message instead of being thrown.
 */
package kd.tsc.recru.business.application.right;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.tsc.recru.business.domain.config.PjConfigService;
import kd.tsc.recru.business.domain.rights.BizReqMappingDomainService;
import kd.tsc.recru.business.domain.rights.RightRecordDomainService;
import kd.tsc.recru.business.domain.rights.SkuRightService;
import kd.tsc.recru.business.infra.util.HRStringUtils;

public class SkuRightApp {

    private static final Log log = LogFactory.getLog(SkuRightApp.class);
    private final RightRecordDomainService rightRecordDomainService;

    private final BizReqMappingDomainService bizReqMappingDomainService;

    private final SkuRightService skuRightService;
    /**
     * These constants are configuration keys, not the codes themselves: constructReportParam and
     * getQuotaFromCbb resolve each one through PjConfigService.getValueByConfig.
     */
    private static final String CBB_KEY = "cbb_key";
    private static final String INTERVIEW_SKU_CODE = "interview_sku_code";

    private static final String INTERVIEW_SN = "interview_sn";
    private static final String INTERVIEW_MODULE_CODE = "interview_module_code";

    private static final String TALENT_SKU_CODE = "talent_sku_code";
    private static final String TALENT_MODULE_CODE = "talent_module_code";

    private static final String TALENT_SN = "talent_sn";

    private static final String SHEN_INTERVIEW_SKU_CODE = "shen_interview_sku_code";

    private static final String SHEN_INTERVIEW_MODULE_CODE = "shen_interview_module_code";

    private static final String SHEN_INTERVIEW_SN = "shen_interview_sn";

    private static final String SHEN_RESUME_SKU_CODE = "shen_resume_sku_code";

    private static final String SHEN_RESUME_MODULE_CODE = "shen_resume_module_code";

    private static final String SHEN_RESUME_SN = "shen_resume_sn";

    public SkuRightApp(RightRecordDomainService rightRecordDomainService, BizReqMappingDomainService bizReqMappingDomainService, SkuRightService skuRightService) {
        this.rightRecordDomainService = rightRecordDomainService;
        this.bizReqMappingDomainService = bizReqMappingDomainService;
        this.skuRightService = skuRightService;
    }

    /**
     * A negative count combined with a non-blank rollbackBusinessId makes this a rollback of the
     * request that business id was mapped to.
     */
    public Map<String, Object> reportInterviewUsedCountToCbb(String rollbackBusinessId, List<Long> businessIdList, int count) {
        return reportCountToCbb(rollbackBusinessId, businessIdList, INTERVIEW_SKU_CODE, INTERVIEW_MODULE_CODE, count);
    }

    /**
     * Unlike the other report methods, the business id list comes before the rollback id here;
     * both reach reportCountToCbb in the usual order.
     */
    public Map<String, Object> reportTalentUsedCountToCbb(List<Long> businessIdList, String rollbackBusinessId, int count) {
        return reportCountToCbb(rollbackBusinessId, businessIdList, TALENT_SKU_CODE, TALENT_MODULE_CODE, count);
    }

    public Map<String, Object> reportShenInterviewUsedCountToCbb(String rollbackBusinessId, List<Long> businessIdList, int count) {
        return reportCountToCbb(rollbackBusinessId, businessIdList, SHEN_INTERVIEW_SKU_CODE, SHEN_INTERVIEW_MODULE_CODE, count);
    }

    public Map<String, Object> reportShenResumeOptUsedCountToCbb(String rollbackBusinessId, List<Long> businessIdList, int count) {
        return reportCountToCbb(rollbackBusinessId, businessIdList, SHEN_RESUME_SKU_CODE, SHEN_RESUME_MODULE_CODE, count);
    }


    /**
     * One requestId is generated per call and used both in the report parameters and in the
     * business-id mapping, so a later rollback naming any of these business ids can find this
     * request again.
     */
    private Map<String, Object> reportCountToCbb(String rollbackBusinessId, List<Long> businessIdList, String skuCodeKey,
                                                 String moduleCodeKey, int count) {
        long requestId = ID.genLongId();
        Map<String, String> reportParam = constructReportParam(skuCodeKey, moduleCodeKey, requestId);

        // The rollback lookup and the "A" record share one transaction, so a failure in either
        // leaves no record and ends the call before anything is reported.
        Map<String, Object> firstResult = withTx(() -> {
            Tuple<String, Long> rollBackInfo = getRollBackId(rollbackBusinessId, count);
            if (null != rollBackInfo) {
                reportParam.put("rollbackId", rollBackInfo.item1);
                // bizTime is the earlier record's creation time in epoch milliseconds, sent as a
                // decimal string.
                reportParam.put("bizTime", rollBackInfo.item2 + "");
            }
            return Collections.singletonMap("recordId", rightRecordDomainService.saveReportRecord(reportParam, "A", count));
        }, e -> {
            log.warn("saveReportRecord failed, skuCode={}, count={}", skuCodeKey, count, e);
            Map<String, Object> map = new HashMap<>();
            map.put("status", "0");
            map.put("message", e.getMessage());
            return map;
        });

        // Only the error handler above puts "status", so "0" here means the record was never saved
        // and no report is attempted.
        if ("0".equals(firstResult.get("status"))) {
            return firstResult;
        }

        long recordId = (long) firstResult.get("recordId");

        // The report call runs between the two transactions, so no transaction opened by withTx
        // stays open while it runs; a status of "0" in its result drives the failure branch below.
        Map<String, Object> reportResultMap = reportToCbb(count, reportParam);

        // The status update and the mapping commit or roll back together; if either throws, the
        // report result itself is rewritten to status "0", and the record keeps the "A" status
        // saved earlier.
        return withTx(() -> {
            updateRecordStatus(reportResultMap, recordId);
            saveBizReqMapping(requestId, businessIdList, reportResultMap);
            return reportResultMap;
        }, e -> {
            log.warn("updateRecordStatus/saveBizReqMapping failed, skuCode={}, count={}", skuCodeKey, count, e);
            reportResultMap.put("status", "0");
            reportResultMap.put("message", e.getMessage());
            return reportResultMap;
        });
    }


    /**
     * A failed report gets no mapping, so its business ids can never be used later as a rollback
     * target.
     */
    private void saveBizReqMapping(long requestId, List<Long> businessIdList, Map<String, Object> reportResultMap) {
        if ("0".equals(reportResultMap.get("status"))) {
            return;
        }
        bizReqMappingDomainService.saveBizReqMapping(requestId, businessIdList);
    }

    /**
     * Status "B" marks success and "C" failure; for "C" the report's message is stored as the
     * reason, or "" when it has none.
     */
    private void updateRecordStatus(Map<String, Object> reportResultMap, long recordId) {
        String recordStatus = "B";
        String failReason = "";
        if ("0".equals(reportResultMap.get("status"))) {
            recordStatus = "C";
            failReason = reportResultMap.get("message") == null ? "" : reportResultMap.get("message").toString();
        }
        rightRecordDomainService.updateReportRecordStatus(recordId, recordStatus, failReason);
    }

    public Map<String, Object> getInterviewQuota() {
        return getQuotaFromCbb(INTERVIEW_SKU_CODE, INTERVIEW_MODULE_CODE);
    }

    public Map<String, Object> getTalentQuota() {
        return getQuotaFromCbb(TALENT_SKU_CODE, TALENT_MODULE_CODE);
    }

    private Map<String, Object> reportToCbb(int count, Map<String, String> param) {
        return skuRightService.reportUsedCountToCbb(param, count);
    }

    /**
     * Returns null unless count is negative and a business id is given. Otherwise it follows
     * mapping to request_id to the saved record: for example count -1 with a business id mapped to
     * request "42" yields ("42", that record's create_time in milliseconds). A missing mapping,
     * blank request id or missing record also gives null, and the report then goes out with no
     * rollback fields.
     */
    private Tuple<String, Long> getRollBackId(String rollbackBusinessId, long count) {
        if (count < 0 && !HRStringUtils.isBlank(rollbackBusinessId)) {
            DynamicObject dynamicObject = bizReqMappingDomainService.queryByBizId(rollbackBusinessId);
            String rollbackId = Optional.ofNullable(dynamicObject).map(obj -> obj.getString("request_id")).orElse(null);
            if (HRStringUtils.isBlank(rollbackId)) {
                return null;
            }
            DynamicObject rightRecord = rightRecordDomainService.queryExpendByBizId("create_time", rollbackId);
            if (null == rightRecord) {
                return null;
            }
            Date createTime = rightRecord.getDate("create_time");
            return Tuple.create(rollbackId, createTime.getTime());
        }
        return null;
    }

    /**
     * sn falls back to "" when the license reports no product info; sourceCode is always
     * "recruitment_agent", and requestId is sent as its decimal string.
     */
    private Map<String, String> constructReportParam(String skuCodeKey, String moduleCodeKey, long requestId) {
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        String sn = productInfo == null ? "" : productInfo.get("productNo");
        String skuCode = PjConfigService.getValueByConfig(skuCodeKey);
        String moduleCode = PjConfigService.getValueByConfig(moduleCodeKey);
        String configKey = PjConfigService.getValueByConfig(CBB_KEY);
        Map<String, String> param = new HashMap<>();
        param.put("sn", sn);
        param.put("skuCode", skuCode);
        param.put("moduleCode", moduleCode);
        param.put("configKey", configKey);
        param.put("requestId", String.valueOf(requestId));
        param.put("sourceCode", "recruitment_agent");
        return param;
    }

    /**
     * Builds the same sn, SKU and module values as a report but passes them directly, with no
     * request id or config key.
     */
    private Map<String, Object> getQuotaFromCbb(String skuCodeKey, String moduleCodeKey) {
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        String sn = productInfo == null ? "" : productInfo.get("productNo");
        String skuCode = PjConfigService.getValueByConfig(skuCodeKey);
        String moduleCode = PjConfigService.getValueByConfig(moduleCodeKey);
        String sourceCode = "recruitment_agent";
        return skuRightService.getQuota(sn, skuCode, moduleCode, sourceCode);
    }

    /**
     * TX.required() joins a surrounding transaction or starts one. Any Exception marks rollback
     * and returns onError's value instead of throwing, while close always runs. Errors that are
     * not Exceptions pass through after close.
     */
    private <T> T withTx(Supplier<T> action, Function<Exception, T> onError) {
        TXHandle tx = TX.required();
        try {
            T result = action.get();
            tx.commit();
            return result;
        } catch (Exception e) {
            tx.markRollback();
            return onError.apply(e);
        } finally {
            tx.close();
        }
    }


}
