/*
 * Records a user's signing or withdrawal of the privacy statement as rows in recru_privacystmt,
 * and writes privacy operation log rows to recru_privacyoplog. Signing and unsigning follow the
 * same path. Each first looks for an enabled record of the same operation and returns early if one
 * exists. Otherwise it saves a new enabled record, then disables all enabled records of the
 * opposite operation, so at most the newest state stays enabled per user and scene. The scene
 * decides whether the user id is stored in operator ("1") or candidate ("2"), and the private
 * query helpers read it back by the same rule. After the local records change, agreement state is
 * synced with GaiPrivacyService through dispatch calls.
 */
package kd.tsc.recru.business.domain.privacy;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;

public class PrivacyStatementService {

    private final Log LOGGER = LogFactory.getLog(PrivacyStatementService.class);
    /**
     * Scene codes stored in signscene; "1" keys the record by operator, "2" by candidate.
     */
    private static final String SIGN_SCENE_CLIENT = "1";
    private static final String SIGN_SCENE_INTERVIEW = "2";
    /**
     * Values stored in signop: "1" marks a signature, "0" a withdrawal.
     */
    private static final String OP_SIGN = "1";
    private static final String OP_UNSIGN = "0";

    /**
     * Always returns status "1"; msg tells an already-signed call apart from a new signature, so
     * repeated calls for the same user and scene save nothing more. signScene must not be null,
     * since equals is called on it.
     */
    public Map<String, Object> signPrivacyStatement(long userId, String signScene) {
        Map<String, Object> result = new HashMap<>(16);
        LOGGER.info("signPrivacyStatement: privacy statement sign begin,userId={},signScene={}", userId, signScene);

        // Only enabled records count, so a signature disabled by a later withdrawal does not block
        // signing again.
        DynamicObject privacyStatementRecord = getPrivacyStatementRecord(userId, signScene, OP_SIGN); // 已签署
        if (privacyStatementRecord != null) {
            LOGGER.info("signPrivacyStatement: privacy statement has been signed,userId={},signScene={}", userId, signScene); // 已签署
            result.put("status", "1");
            result.put("msg", "privacy statement has been signed");
            return result;
        }

        // 生成一条记录
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("recru_privacystmt");
        // creator and modifier are the logged-in user from the request context, which need not be
        // userId, the person who signs.
        long currUserId = RequestContext.get().getCurrUserId();
        Date currTime = new Date();
        DynamicObject statementRecord = serviceHelper.generateEmptyDynamicObject();

        // One millisecond timestamp fills both number and name with the same digits; two saves in
        // the same millisecond get equal values.
        long currentTimeMillis = System.currentTimeMillis();
        statementRecord.set("number", String.valueOf(currentTimeMillis));
        statementRecord.set("name", String.valueOf(currentTimeMillis));

        // Any scene other than "1" or "2" sets neither operator nor candidate, yet the helpers
        // would later search such a record by candidate.
        if (signScene.equals(SIGN_SCENE_CLIENT)) {
            statementRecord.set("operator", userId);
        }
        if (signScene.equals(SIGN_SCENE_INTERVIEW)) {
            statementRecord.set("candidate", userId);
        }
        statementRecord.set("signop", "1");
        statementRecord.set("signscene", signScene);
        statementRecord.set("operatetime", currTime);
        statementRecord.set("status", "C");
        // enable "1" is the value every lookup filters on, so this record becomes the one found by
        // later calls.
        statementRecord.set("enable", "1");
        statementRecord.set("creator", currUserId);
        statementRecord.set("createtime", currTime);
        statementRecord.set("modifier", currUserId);
        statementRecord.set("modifytime", currTime);
        serviceHelper.saveOne(statementRecord);

        // 把以前的数据都设置为不可用
        DynamicObject[] statementRecords = batchPrivacyStatementRecords(userId, signScene, OP_UNSIGN);
        if (statementRecords != null && statementRecords.length > 0) {
            for (DynamicObject record : statementRecords) {
                record.set("enable", "0");
                record.set("modifier", currUserId);
                record.set("modifytime", currTime);
            }
            // All flagged rows go out in one update call, made only when the query found at least
            // one row.
            serviceHelper.update(statementRecords);
        }

        // The tenant agreement is signed on the user's behalf only when the tenant has not agreed
        // and userId is an administrator; for any other user an unagreed tenant is left as it is.
        Boolean tenantAgree = (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", "isTenantAgree", new Object[0]);
        boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
        if (!tenantAgree && isAdmin) {
            DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", "signPrivacyAgreement", new Object[]{"TENANT_PRIVACY_AGREEMENT", true});
        }
        // The user policy is then signed if not yet agreed, whatever the scene; isUserAgree is
        // called with no arguments, so userId is not passed to it.
        Boolean agree = (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", "isUserAgree", new Object[0]);
        if (!agree) {
            DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", "signPrivacyAgreement", new Object[]{"USER_PRIVACY_POLICY", true});
        }


        LOGGER.info("signPrivacyStatement: privacy statement sign success,userId={},signScene={}", userId, signScene);
        result.put("status", "1");
        result.put("msg", "signed success");
        return result;
    }

    /**
     * Mirrors signPrivacyStatement with the operations swapped: an enabled withdrawal makes it
     * return at once, otherwise it saves a withdrawal record and disables enabled signatures.
     * Status is always "1".
     */
    public Map<String, Object> unSignPrivacyStatement(long userId, String signScene) {
        Map<String, Object> result = new HashMap<>(16);
        LOGGER.info("signPrivacyStatement: privacy statement remove begin,userId={},signScene={}", userId, signScene);

        // Returns early only when a withdrawal is already enabled; a user who never signed still
        // gets a withdrawal record.
        DynamicObject privacyStatementRecord = getPrivacyStatementRecord(userId, signScene, OP_UNSIGN); // 已下架
        if (privacyStatementRecord != null) {
            LOGGER.warn("signPrivacyStatement: privacy statement not found,userId={},signScene={}", userId, signScene); // 已下架
            result.put("status", "1");
            result.put("msg", "privacy statement has been unsigned");
            return result;
        }

        // 生成一条记录
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("recru_privacystmt");
        long currUserId = RequestContext.get().getCurrUserId();
        Date currTime = new Date();
        DynamicObject statementRecord = serviceHelper.generateEmptyDynamicObject();

        long currentTimeMillis = System.currentTimeMillis();
        statementRecord.set("number", String.valueOf(currentTimeMillis));
        statementRecord.set("name", String.valueOf(currentTimeMillis));

        if (signScene.equals(SIGN_SCENE_CLIENT)) {
            statementRecord.set("operator", userId);
        }
        if (signScene.equals(SIGN_SCENE_INTERVIEW)) {
            statementRecord.set("candidate", userId);
        }
        statementRecord.set("signop", OP_UNSIGN);
        statementRecord.set("signscene", signScene);
        statementRecord.set("operatetime", currTime);
        statementRecord.set("status", "C");
        statementRecord.set("enable", "1");
        statementRecord.set("creator", currUserId);
        statementRecord.set("createtime", currTime);
        statementRecord.set("modifier", currUserId);
        statementRecord.set("modifytime", currTime);
        serviceHelper.saveOne(statementRecord);

        // 把以前的数据都设置为不可用
        DynamicObject[] statementRecords = batchPrivacyStatementRecords(userId, signScene, OP_SIGN);
        if (statementRecords != null && statementRecords.length > 0) {
            for (DynamicObject record : statementRecords) {
                record.set("enable", "0");
                record.set("modifier", currUserId);
                record.set("modifytime", currTime);
            }
            serviceHelper.update(statementRecords);
        }


        // Only the client scene withdraws the user policy from GaiPrivacyService, and only when it
        // is currently agreed; the interview scene changes local records only, and the tenant
        // agreement is never withdrawn here.
        if (signScene.equals(SIGN_SCENE_CLIENT)) {
            Boolean agree = (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", "isUserAgree", new Object[0]);
            if (agree) {
                DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", "signPrivacyAgreement", new Object[]{"USER_PRIVACY_POLICY", false});
            }
        }

        result.put("status", "1");
        result.put("msg", "unsigned success");
        return result;
    }


    /**
     * Checks the subject type number, the operation number and the terminal, in that order. At the
     * first failure it returns status "0" with a message and writes nothing; on success it saves
     * one log row and returns status "1". Subject type and operation are stored by the ids found
     * by number in recru_subjecttype and recru_privacyop.
     */
    public Map<String, Object> writePrivacyOpData(String subjectTypeNumber, long subjectId, String sessionId, long operatorId, Date operateTime, String operatorNumber, String terminal, String ipAddress) {
        LOGGER.info("writePrivacyOpData: privacy op log write begin,subjectTypeNumber={},subjectId={},sessionId={},operatorNumber={},operateTime={},terminal={},ipAddress={}",
                subjectTypeNumber, subjectId, sessionId, operatorNumber, operateTime, terminal, ipAddress);
        Map<String, Object> result = new HashMap<>(16);
        HRBaseServiceHelper serviceHelper = HRBaseServiceHelper.create("recru_privacyoplog");
        DynamicObject opLogDy = serviceHelper.generateEmptyDynamicObject();

        // Taken before the lookups, so number and name hold the time the call began rather than
        // the save time.
        String time = String.valueOf(System.currentTimeMillis());

        HRBaseServiceHelper typeServiceHelper = HRBaseServiceHelper.create("recru_subjecttype");
        DynamicObject type = typeServiceHelper.queryOne(new QFilter[]{new QFilter("number", "=", subjectTypeNumber)});
        if (type == null) {
            LOGGER.warn("writePrivacyOpData: subject type not found,subjectType={}", subjectTypeNumber);
            result.put("status", "0");
            result.put("msg", "subject type not found");
            return result;
        }
        long typeId = type.getLong("id");


        HRBaseServiceHelper opServiceHelper = HRBaseServiceHelper.create("recru_privacyop");
        DynamicObject op = opServiceHelper.queryOne(new QFilter[]{new QFilter("number", "=", operatorNumber)});
        if (op == null) {
            LOGGER.warn("writePrivacyOpData: privacy op not found,operatorNumber={}", operatorNumber);
            result.put("status", "0");
            result.put("msg", "privacy op not found");
            return result;
        }
        long operateId = op.getLong("id");

        // Only terminal codes "1" and "2" pass; null is rejected as well, because equals is called
        // on the literals.
        if (!"1".equals(terminal) && !"2".equals(terminal)) {
            LOGGER.warn("writePrivacyOpData: terminal not support,terminal={}", terminal);
            result.put("status", "0");
            result.put("msg", "terminal not support");
            return result;
        }

        opLogDy.set("number", time);
        opLogDy.set("name", time);
        opLogDy.set("subjecttype", typeId);
        opLogDy.set("subjectid", subjectId);
        opLogDy.set("sessionid", sessionId);
        // operator and operatetime come from the caller, while creator and createtime below come
        // from the request context and the server clock.
        opLogDy.set("operator", operatorId);
        opLogDy.set("operatetime", operateTime);
        opLogDy.set("privacyop", operateId);
        opLogDy.set("terminal", terminal);
        opLogDy.set("ipaddress", ipAddress);

        long currUserId = RequestContext.get().getCurrUserId();
        Date currTime = new Date();
        opLogDy.set("status", "C");
        opLogDy.set("enable", "1");
        opLogDy.set("creator", currUserId);
        opLogDy.set("createtime", currTime);
        opLogDy.set("modifier", currUserId);
        opLogDy.set("modifytime", currTime);
        serviceHelper.saveOne(opLogDy);


        result.put("status", "1");
        result.put("msg", "write log success");
        return result;
    }


    /**
     * Finds one enabled record for the user, scene and operation, matching any scene other than
     * "1" on candidate. It returns null, with a warning, when nothing matches, and callers read a
     * non-null result as already being in that state.
     */
    private DynamicObject getPrivacyStatementRecord(long userId, String signScene, String signOp) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("recru_privacystmt");
        QFilter filter;
        if (signScene.equals(SIGN_SCENE_CLIENT)) {
            filter = new QFilter("operator", "=", userId);
        } else {
            filter = new QFilter("candidate", "=", userId);
        }
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter signSceneFilter = new QFilter("signScene", "=", signScene);
        QFilter signOpFilter = new QFilter("signop", "=", signOp);
        DynamicObject privacyStatementRecord = serviceHelper.queryOne("id,operator,operatetime,signop,signscene", new QFilter[]{filter, enableFilter, signSceneFilter, signOpFilter});
        if (privacyStatementRecord == null) {
            LOGGER.warn("getPrivacyStatementRecord: privacy statement not found,userId={},signScene={}", userId, signScene);
        }
        return privacyStatementRecord;
    }

    /**
     * Uses the same filters as getPrivacyStatementRecord but returns every match. It also loads
     * enable, modifier and modifytime, because callers set those fields and pass the rows to
     * update. Callers also handle a null or empty result.
     */
    private DynamicObject[] batchPrivacyStatementRecords(long userId, String signScene, String signOp) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("recru_privacystmt");
        QFilter filter;
        if (signScene.equals(SIGN_SCENE_CLIENT)) {
            filter = new QFilter("operator", "=", userId);
        } else {
            filter = new QFilter("candidate", "=", userId);
        }
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter signSceneFilter = new QFilter("signScene", "=", signScene);
        QFilter signOpFilter = new QFilter("signop", "=", signOp);
        DynamicObject[] privacyStatementRecords = serviceHelper.query("id,operator,operatetime,signop,signscene,enable,modifier,modifytime", new QFilter[]{filter, enableFilter, signSceneFilter, signOpFilter});
        if (privacyStatementRecords == null || privacyStatementRecords.length == 0) {
            LOGGER.warn("getPrivacyStatementRecord: privacy statement not found,userId={},signScene={}", userId, signScene);
        }
        return privacyStatementRecords;
    }

}
