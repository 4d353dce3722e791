/*
 * Writes and updates usage report records in the recru_right_record entity for rights consumption
 * calls. saveReportRecord stores one record built from the same parameter map that is sent out for
 * a report, and returns its generated id. updateReportRecordStatus later uses that id to set the
 * outcome. queryExpendByBizId finds a record with a positive count and status B for a request id.
 */
package kd.tsc.recru.business.domain.rights;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;

public class RightRecordDomainService extends HRBaseServiceHelper {

    private static final Log log = LogFactory.getLog(RightRecordDomainService.class);

    public RightRecordDomainService() {
        super("recru_right_record");
    }

    /**
     * 根据 requestId 查询数量大于 0 且状态为 B 的数据
     *
     * @param properties 指定的属性（未使用）
     * @param requestId 请求 id
     * @return 记录
     */
    public DynamicObject queryExpendByBizId(String properties, String requestId) {
        // Only rows for this request with count above zero and status B match; the properties
        // argument takes no part in the query.
        QFilter[] qFilters = {
            new QFilter("request_id", "=", requestId),
            new QFilter("count", ">", 0),
            new QFilter("status", "=", "B")};
        return BusinessDataServiceHelper.loadSingle(getEntityName(), qFilters);
    }

    /**
     * 业务权益调用记录日志保存
     *
     * @param param      请求参数
     * @param status     状态
     * @param count      数量
     * @return 记录 id
     */
    public long saveReportRecord(Map<String, String> param, String status, int count) {
        Date now = new Date();
        // The id is generated before saving, so the caller gets it back to pass to
        // updateReportRecordStatus once the report outcome is known.
        long id = ID.genLongId();
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject dynamicObject = generateEmptyDynamicObject();
        dynamicObject.set("id", id);
        dynamicObject.set("sn", param.get("sn"));
        dynamicObject.set("request_id", param.get("requestId"));
        // 关联回滚 id
        if (HRStringUtils.isNotBlank(param.get("rollbackId"))) {
            dynamicObject.set("rollback_id", param.get("rollbackId"));
        }
        dynamicObject.set("sku_code", param.get("skuCode"));
        dynamicObject.set("module_code", param.get("moduleCode"));
        dynamicObject.set("status", status);
        dynamicObject.set("count", count);
        dynamicObject.set("create_time", now);
        dynamicObject.set("creator_id", currUserId);
        dynamicObject.set("modify_time", now);
        dynamicObject.set("modifier_id", currUserId);
        save(new DynamicObject[]{dynamicObject});
        return id;
    }

    /**
     * 根据 ID 更新上报记录状态、失败原因
     *
     * @param recordId 记录 ID
     * @param recordStatus 上报记录状态
     * @param failReason 上报失败原因
     */
    public void updateReportRecordStatus(long recordId, String recordStatus, String failReason) {
        log.info("updateReportRecordStatus ,recordId {} ,recordStatus {} ,failReason {}",
            recordId, recordStatus, failReason);
        // Only status and failure_reason are loaded, which are the only fields changed here; an
        // unknown id returns silently without saving.
        DynamicObject record =
            queryOne("status,failure_reason", new QFilter[]{new QFilter("id", "=", recordId)});
        if (null == record) {
            return;
        }
        record.set("status", recordStatus);
        // A blank reason keeps whatever failure_reason the record already holds.
        if (HRStringUtils.isNotBlank(failReason)) {
            record.set("failure_reason", failReason);
        }
        save(new DynamicObject[]{record});
    }
}
