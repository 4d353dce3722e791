/*
 * Records a candidate's application to a position, and reports for a position and openId whether
 * the position is closed or already applied to. addApplyRecord writes one recru_applyrecord row
 * stamped with the current user and time. getApplyRecord reads the recru_aiposition row, checks
 * recru_applyrecord only when the position is not closed, and returns the same seven keys in each
 * case with a different applyStatus.
 */
package kd.tsc.recru.business.domain.position;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.common.enums.position.PublishStatusTypeEnum;

public class ApplyRecordService {

    private static final Log LOG = LogFactory.getLog(ApplyRecordService.class);

    public void addApplyRecord(String openId, long positionId, long resumeId) {
        LOG.info("addApplyRecord. openId:{}, positionId:{}, resumeId:{}", openId, positionId, resumeId);
        // A new helper is built on each call; the class keeps no state between calls.
        HRBaseServiceHelper applyRecordServiceHelper = new HRBaseServiceHelper("recru_applyrecord");
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        DynamicObject applyRecord = applyRecordServiceHelper.generateEmptyDynamicObject();
        applyRecord.set("openid", openId);
        applyRecord.set("position", positionId);
        applyRecord.set("resume", resumeId);
        // One millisecond string serves as both number and name, so two records saved in the same
        // millisecond get the same number and name.
        String timeMillis = String.valueOf(System.currentTimeMillis());
        applyRecord.set("number", timeMillis);
        applyRecord.set("name", timeMillis);
        applyRecord.set("status", "A");
        applyRecord.set("enable", 1);
        // Creator and modifier both take the current request user, and createtime and modifytime
        // share one Date, so they are equal on insert.
        applyRecord.set("creator", currUserId);
        applyRecord.set("createtime", date);
        applyRecord.set("modifier", currUserId);
        applyRecord.set("modifytime", date);
        applyRecordServiceHelper.saveOne(applyRecord);
        LOG.info("addApplyRecord. applyRecord.id:{}", applyRecord.getLong("id"));
    }

    public Map<String, Object> getApplyRecord(long positionId, String openId) {
        HRBaseServiceHelper positionServiceHelper = new HRBaseServiceHelper("recru_aiposition");
        QFilter idQFilter = new QFilter("id", QCP.equals, positionId);
        DynamicObject position = positionServiceHelper.queryOne("id,publishStatus,name,salary,workaddress,anoposrequirement,education,posrespon",
                new QFilter[]{idQFilter});
        // A missing position returns null rather than a map, so callers must handle both null and
        // the map.
        if (position == null) {
            LOG.warn("getApplyRecord. position is null");
            return null;
        }
        String publishStatus = position.getString("publishStatus");
        String positionName = position.getString("name");
        // 岗位描述
        String positionDesc = position.getString("posrespon");
        String salary = position.getString("salary");
        String workaddress = position.getString("workaddress");
        String anoposrequirement = position.getString("anoposrequirement");
        String education = position.getString("education");
        // A closed position returns applyStatus "30" at once and never queries the apply-record
        // table, so "30" is reported whether or not this openId applied.
        if (PublishStatusTypeEnum.CLOSE.getCode().equals(publishStatus)) {
            // This is an anonymous HashMap subclass filled by an instance initializer, which is
            // why the captured locals must be effectively final.
            return new HashMap<String, Object>(16) {{
                put("applyStatus", "30");
                put("positionName", positionName);
                put("positionDesc", positionDesc);
                put("salary", salary);
                put("workaddress", workaddress);
                put("anoposrequirement", anoposrequirement);
                put("education", education);
            }};
        }
        HRBaseServiceHelper applyRecordServiceHelper = new HRBaseServiceHelper("recru_applyrecord");
        QFilter applyQFilter = new QFilter("position", QCP.equals, positionId).and(new QFilter("openid", QCP.equals, openId));
        DynamicObject applyRecord = applyRecordServiceHelper.queryOne("id", new QFilter[]{applyQFilter});
        return new HashMap<String, Object>(16) {{
            // "10" when no matching record is found, "20" when one exists.
            put("applyStatus", applyRecord == null ? "10" : "20");
            put("positionName", positionName);
            put("positionDesc", positionDesc);
            put("salary", salary);
            put("workaddress", workaddress);
            put("anoposrequirement", anoposrequirement);
            put("education", education);
        }};
    }

}
