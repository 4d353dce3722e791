/**
 * Stand-in for the platform's kd.bos.metadata.dao.MetadataDao: here a form's metadata id is its number, and its
 * model type follows its entity's type: a bill entity gives BillFormModel, another entity BaseFormModel, no
 * entity DynamicFormModel.
 */
package kd.bos.metadata.dao;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.form.FormMetadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        String model = "DynamicFormModel";
        try {
            MainEntityType type = EntityMetadataCache.getDataEntityType(id);
            if (type instanceof BillEntityType) {
                model = "BillFormModel";
            } else if (type != null) {
                model = "BaseFormModel";
            }
        } catch (RuntimeException noEntity) {
            model = "DynamicFormModel";
        }
        return new FormMetadata(id, model);
    }
}
