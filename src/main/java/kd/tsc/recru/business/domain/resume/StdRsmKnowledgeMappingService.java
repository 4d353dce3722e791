/*
 * Gives access to the recru_ai_stdrsm entity, whose rows link a structured resume through stdrsm
 * and carry a status. One eagerly created instance and one static service helper serve all
 * callers, and every method delegates straight to that helper.
 */
package kd.tsc.recru.business.domain.resume;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;

/**
 * 简历和标签对应业务
 */
public class StdRsmKnowledgeMappingService {
    private static final HRBaseServiceHelper STD_RSM_AI_SERVICE_HELPER = new HRBaseServiceHelper("recru_ai_stdrsm");
    private static final StdRsmKnowledgeMappingService STD_RSM_KNOWLEDGE_DATA_HELPER = new StdRsmKnowledgeMappingService();

    private StdRsmKnowledgeMappingService() {
    }

    public static StdRsmKnowledgeMappingService getInstance() {
        return STD_RSM_KNOWLEDGE_DATA_HELPER;
    }

    /**
     * Only rows with status "success" are returned, so rows for the resume with any other status
     * are skipped; properties is the comma-separated field list to load.
     */
    public DynamicObject[] getByStdRsm(long stdRsmId, String properties) {
        return STD_RSM_AI_SERVICE_HELPER.query(properties, new QFilter[]{
                new QFilter("stdrsm", "=", stdRsmId),
                new QFilter("status", "=", "success")});
    }

    /**
     * The new object is stored only once it is passed to save.
     */
    public DynamicObject generateEmptyDynamicObject() {
        return STD_RSM_AI_SERVICE_HELPER.generateEmptyDynamicObject();
    }

    public void save(DynamicObject[] dynamicObjects) {
        STD_RSM_AI_SERVICE_HELPER.save(dynamicObjects);
    }

    /**
     * The "id is not null" filter matches every row, so this deletes all recru_ai_stdrsm records.
     */
    public void deleteAll() {
        STD_RSM_AI_SERVICE_HELPER.deleteByFilter(new QFilter[]{new QFilter("id", "is not null", null)});
    }

    public DynamicObject[] queryById(String properties, List<Long> ids) {
        return STD_RSM_AI_SERVICE_HELPER.query(properties, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject[] queryByFilter(String properties, QFilter[] qFilters) {
        return STD_RSM_AI_SERVICE_HELPER.query(properties, qFilters);
    }

    /**
     * Loads every successful row regardless of resume, reading the resume id and the knowledge
     * config's schemanumber through references, and uses queryOriginalArray unlike the other
     * queries.
     */
    public DynamicObject[] getSuccessData() {
        QFilter[] qFilters = new QFilter[]{new QFilter("status", "=", "success")};
        return STD_RSM_AI_SERVICE_HELPER.queryOriginalArray("id,stdrsm.id,knowledgeconfig.schemanumber", qFilters);
    }
}
