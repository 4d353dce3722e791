/*
 * Fills a filter panel control with the filterable columns of an entity. setFilterControl resolves
 * the entity type through getEntityTypeByFormId, has the platform build the filter columns, strips
 * unusable ones with removeInvalidFilterColumns, and then sets the columns and the entity number
 * on the grid. A blank entity number or an unresolved type leaves the grid with an empty column
 * list rather than stale columns.
 */
package kd.tsc.recru.business.infra.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PictureProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.FilterGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

import org.apache.commons.lang.StringUtils;

/**
 * 过滤面板工具类
 *
 */
public class FilterGridUtils {

    private static final Log LOG = LogFactory.getLog(FilterGridUtils.class);

    private FilterGridUtils() {

    }

    /**
     * 根据实体编码设置过滤面板控件
     *
     * @param entityNumber
     * @param filterGrid
     */
    public static void setFilterControl(String entityNumber, FilterGrid filterGrid) {
        // Blank input clears the panel instead of keeping columns set by an earlier call.
        if (StringUtils.isBlank(entityNumber)) {
            filterGrid.setFilterColumns(new ArrayList<>());
            return;
        }
        MainEntityType entityType = getEntityTypeByFormId(entityNumber);
        if (entityType == null) {
            filterGrid.setFilterColumns(new ArrayList<>());
        } else {
            FilterFieldBuildOption option = new FilterFieldBuildOption();
            option.setCompatibleProductMode(true);
            List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(entityType, option);
            removeInvalidFilterColumns(entityType, cols);
            filterGrid.setFilterColumns(cols);
            // The entity number set on the grid is the resolved entity's name, which comes from
            // the form's entity type id and can differ from the form number passed in.
            filterGrid.setEntityNumber(entityType.getName());
        }
    }

    /**
     * 通过表单标识获取实体类型
     *
     * @param formId
     * @return
     */
    public static MainEntityType getEntityTypeByFormId(String formId) {
        MainEntityType entityType = null;
        // The form number is first mapped to its entity type id; only the metadata lookup after it
        // is guarded, and a failure there is logged and turned into a null result.
        String realEntityId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
        try {
            entityType = EntityMetadataCache.getDataEntityType(realEntityId);
        } catch (Exception e) {
            LOG.warn(String.format("查询不到表单%s对应的实体", formId), e);
        }

        return entityType;
    }

    /**
     * 移除过滤面板无效字段
     *
     * @param entityType
     * @param cols
     */
    private static void removeInvalidFilterColumns(MainEntityType entityType, List<Map<String, Object>> cols) {
        Map<String, IDataEntityProperty> fields = entityType.getAllFields();
        // Removes null columns, columns with no fieldName, and columns whose field is a picture
        // property. A fieldName not found among the entity's fields gives null, which is not a
        // PictureProp, so such a column is kept.
        cols.removeIf(col -> col == null || col.get("fieldName") == null
                || fields.get((String) col.get("fieldName")) instanceof PictureProp);
    }
}
