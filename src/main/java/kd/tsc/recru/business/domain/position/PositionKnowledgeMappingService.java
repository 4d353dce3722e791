/*
 * Single shared access point for recru_ai_position rows, which link a position to a knowledge
 * configuration and a label. Every method delegates to one static helper: lookups by position, by
 * id list or by caller filters, creation of blank rows, batch save, deletion of every row, and a
 * read of rows whose status is "success".
 */
package kd.tsc.recru.business.domain.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;

public class PositionKnowledgeMappingService {

    private static final PositionKnowledgeMappingService POSITION_KNOWLEDGE_DATA_HELPER = new PositionKnowledgeMappingService();

    private PositionKnowledgeMappingService() {
    }

    /**
     * Initialised after the singleton field, which is harmless because the private constructor
     * does not use it and no instance method runs before class loading ends.
     */
    private static final HRBaseServiceHelper POSITION_AI_SERVICE = new HRBaseServiceHelper("recru_ai_position");

    public static PositionKnowledgeMappingService getInstance() {
        return POSITION_KNOWLEDGE_DATA_HELPER;
    }


    public DynamicObject[] getByPosition(long positionId, String properties) {
        return POSITION_AI_SERVICE.query(properties, new QFilter[]{
                new QFilter("position", QCP.equals, positionId)
        });
    }

    public DynamicObject generateEmptyDynamicObject() {
        return POSITION_AI_SERVICE.generateEmptyDynamicObject();
    }

    public void save(DynamicObject[] dynamicObjects) {
        POSITION_AI_SERVICE.save(dynamicObjects);
    }

    public void deleteAll() {
        // The not-null condition on id matches every row, so this clears the whole entity.
        POSITION_AI_SERVICE.deleteByFilter(new QFilter[]{new QFilter("id", QCP.is_notnull, null)});
    }

    public DynamicObject[] queryById(String properties, List<Long> ids) {
        return POSITION_AI_SERVICE.query(properties, new QFilter[]{
                new QFilter("id", QCP.in, ids),
        });
    }

    public DynamicObject[] getSuccessData() {
        QFilter[] qFilters = {new QFilter("status", QCP.equals, "success")};
        // Reads with queryOriginalArray through dotted paths into the linked position and
        // knowledge configuration, returning the row id, the position id and the schemanumber.
        return POSITION_AI_SERVICE.queryOriginalArray("id,position.id,knowledgeconfig.schemanumber", qFilters);
    }

    public DynamicObject[] queryByFilter(String properties, QFilter[] qFilters) {
        return POSITION_AI_SERVICE.query(properties, qFilters);
    }
}
