/**
 * Stand-in for the platform's kd.bos.entity.MainEntityType: an entity's type. Its entries are made
 * on first request by key (entries exist on first use in the schemaless store).
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> entities = new LinkedHashMap<String, EntityType>() {
        private static final long serialVersionUID = 1L;

        @Override
        public synchronized EntityType get(Object key) {
            String k = String.valueOf(key).trim().toLowerCase();
            EntityType type = super.get(k);
            if (type == null) {
                type = new EntityType(k);
                put(k, type);
            }
            return type;
        }
    };

    public MainEntityType(String name) {
        super(name);
        entities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return entities;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return EntityMetadataCache.stubProperties(getName());
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }
}
