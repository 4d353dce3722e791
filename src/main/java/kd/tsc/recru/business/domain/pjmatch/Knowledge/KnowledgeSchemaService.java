/*
 * Looks up and saves rows of the recru_ai_knowledge entity, each tagged with a dimension and a
 * type string ("person" or "position", returned by getPersonType and getPositionType). One shared
 * instance holds one static helper. PositionFeatureService calls queryByDimensionAndType with the
 * position type to find the knowledge row that a feature label belongs to.
 */
package kd.tsc.recru.business.domain.pjmatch.Knowledge;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;

public class KnowledgeSchemaService {

    private static final HRBaseServiceHelper HR_BASE_SERVICE_HELPER = new HRBaseServiceHelper("recru_ai_knowledge");

    private static final KnowledgeSchemaService KNOWLEDGE_SCHEMA_HELPER = new KnowledgeSchemaService();

    private static final String PERSON_TYPE = "person";
    private static final String POSITION_TYPE = "position";

    private KnowledgeSchemaService() {
    }

    public static KnowledgeSchemaService getInstance() {
        return KNOWLEDGE_SCHEMA_HELPER;
    }

    public String getPersonType() {
        return PERSON_TYPE;
    }

    public String getPositionType() {
        return POSITION_TYPE;
    }

    public DynamicObject[] queryByDimensionAndType(String dimension, String type) {
        return HR_BASE_SERVICE_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("dimension", QCP.equals, dimension).and(new QFilter("type", QCP.equals, type))}
        );
    }

    public DynamicObject[] queryByType(String type) {
        return HR_BASE_SERVICE_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("type", QCP.equals, type)}
        );
    }

    /**
     * Loads only the type field of the row with this id.
     */
    public String getTypeDyId(Object id) {
        DynamicObject dynamicObject = HR_BASE_SERVICE_HELPER.queryOne("type", id);
        // A missing row yields an empty string rather than null, so callers can compare the result
        // without a null check.
        if (null == dynamicObject) {
            return "";
        }
        return dynamicObject.getString("type");
    }

    public void save(DynamicObject[] dynamicObjects) {
        HR_BASE_SERVICE_HELPER.save(dynamicObjects);
    }
}
