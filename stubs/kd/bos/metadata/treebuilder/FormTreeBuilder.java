/** Stand-in for the platform's kd.bos.metadata.treebuilder.FormTreeBuilder: one filter column ({fieldName, caption}) per field of the entity. */
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public final class FormTreeBuilder {
    private FormTreeBuilder() {
    }

    public static List<Map<String, Object>> buildFilterColumns(MainEntityType entityType, FilterFieldBuildOption option) {
        List<Map<String, Object>> cols = new ArrayList<>();
        Map<String, IDataEntityProperty> fields = entityType.getAllFields();
        if (fields == null) {
            return cols;
        }
        for (String name : fields.keySet()) {
            Map<String, Object> col = new LinkedHashMap<>();
            col.put("fieldName", name);
            col.put("caption", name);
            cols.add(col);
        }
        return cols;
    }
}
