/*
 * Persists and looks up links between business ids and a consumption request id in the
 * recru_biz_req_mapping entity, whose name is passed to the base helper. saveBizReqMapping writes
 * one row per business id, all sharing the same request id. queryByBizId loads a single row back
 * by its business id.
 */
package kd.tsc.recru.business.domain.rights;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;

/**
 * @desc 业务与消耗请求关联服务类
 */
public class BizReqMappingDomainService extends HRBaseServiceHelper {

    public BizReqMappingDomainService() {
        super("recru_biz_req_mapping");
    }

    /**
     * 根据业务 id 查询
     */
    public DynamicObject queryByBizId(String bizId) {
        QFilter[] filter = {new QFilter("biz_id", "=", bizId)};
        return BusinessDataServiceHelper.loadSingle(getEntityName(), filter);
    }

    /**
     * 保存业务与消耗请求id关系
     *
     * @param requestId 请求id
     * @param businessIdList 业务id
     */
    public void saveBizReqMapping(long requestId, List<Long> businessIdList) {
        // A null or empty list returns before any save, so no empty batch is ever written.
        if (null == businessIdList || businessIdList.isEmpty()) {
            return;
        }
        List<DynamicObject> list = new ArrayList<>();
        businessIdList.forEach(businessId -> {
            DynamicObject dynamicObject = generateEmptyDynamicObject();
            dynamicObject.set("biz_id", businessId);
            dynamicObject.set("request_id", requestId);
            list.add(dynamicObject);
        });
        save(list.toArray(new DynamicObject[0]));
    }
}
