/*
 * Fills a list-valued entry field on a document object from DTOs: the service helper creates one
 * empty entry row per DTO, and the caller's mapper copies the DTO's fields into that row.
 */
package kd.tsc.recru.business.infra.util;

import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 单据构造工具类
 */
public class BillBuildUtils{
    /**
     * 构造分录数据
     *
     * @param serviceHelper 单据服务
     * @param dynamicObject 单据数据
     * @param fieldName 分录标识
     * @param dtoList 分录数据列表
     * @param mapper 分录DO与分录DTO映射函数
     * @param <T> 分录DTO类型
     */
    public static <T> void buildEntryEntity(HRBaseServiceHelper serviceHelper, DynamicObject dynamicObject,
        String fieldName, List<T> dtoList, BiConsumer<T, DynamicObject> mapper){
        // A null or empty list returns early and leaves the field's current entries untouched
        // rather than clearing them.
        if(dtoList == null || dtoList.isEmpty()){
            return;
        }
        // Rows are built in a new collection that is set on the field at the end, so existing rows
        // are replaced, not appended to. Null DTOs are skipped and produce no row.
        DynamicObjectCollection newEntryColl = serviceHelper.generateEmptyEntryCollection(dynamicObject, fieldName);
        dtoList.stream().filter(Objects::nonNull).forEach(dto -> {
            DynamicObject newEntryDy = serviceHelper.generateEmptyEntryDynamicObject(fieldName);

            mapper.accept(dto, newEntryDy);

            newEntryColl.add(newEntryDy);
        });
        dynamicObject.set(fieldName, newEntryColl);
    }
}
