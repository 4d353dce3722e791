/*
 * Reads and writes rows of the recru_expmatch entity, which link an experience label to a year
 * value, through one static HRBaseServiceHelper that a single instance from getInstance exposes.
 * Callers get a blank row from newOne, fill it in, and store many rows at once with add. Lookups
 * choose the label column by type: "1" filters on positionexp, and every other type filters on
 * stdrsmexp with type "2".
 */
package kd.tsc.recru.business.domain.pjmatch.Knowledge;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;

public class ExpMappingYearService {
    /**
     * The helper is static, so every caller of the singleton shares it.
     */
    private static final HRBaseServiceHelper HR_BASE_SERVICE_HELPER = new HRBaseServiceHelper("recru_expmatch");
    private static final ExpMappingYearService EXP_MAPPING_YEAR_HELPER = new ExpMappingYearService();

    private ExpMappingYearService() {
    }

    public static ExpMappingYearService getInstance() {
        return EXP_MAPPING_YEAR_HELPER;
    }


    public void add(List<DynamicObject> list) {
        // The list is copied into an array so the whole batch goes into one save call; an empty
        // list still makes the call, with an empty array.
        HR_BASE_SERVICE_HELPER.save(list.toArray(new DynamicObject[0]));
    }

    public DynamicObject newOne(){
        return HR_BASE_SERVICE_HELPER.generateEmptyDynamicObject();
    }

    /**
     * 根据类型 & 职位经验标签id 查询年限映射
     *
     * @param positionAiLabelId 职位经验标签id
     */
    public DynamicObject[] queryPositionAiYearMapping(List<Long> positionAiLabelId) {
        QFilter qFilter = new QFilter("positionexp", "in", positionAiLabelId);
        qFilter.and(new QFilter("type", QCP.equals, "1"));
        return HR_BASE_SERVICE_HELPER.query("positionexp,type,year", new QFilter[]{qFilter});
    }

    /**
     * 根据类型 & 标准人才画像经验标签id 查询年限映射
     *
     * @param stdRsmAiLabelId 标准人才画像经验标签id
     */
    public DynamicObject[] queryStdRsmAiYearMapping(List<Long> stdRsmAiLabelId) {
        QFilter qFilter = new QFilter("stdrsmexp", "in", stdRsmAiLabelId);
        qFilter.and(new QFilter("type", QCP.equals, "2"));
        return HR_BASE_SERVICE_HELPER.query("stdrsmexp,type,year", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryByAiLabelIdAndType(List<Long> aiLabelIdList, String type) {
        DynamicObject[] result;
        // Only "1" selects the position lookup. Null or any other value goes to the
        // standard-resume lookup, which always filters on type "2", so an unknown type is not
        // rejected.
        if ("1".equals(type)) {
            result = queryPositionAiYearMapping(aiLabelIdList);
        } else {
            result = queryStdRsmAiYearMapping(aiLabelIdList);
        }
        return result;
    }
}
