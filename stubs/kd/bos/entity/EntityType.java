/** Stand-in for the platform's kd.bos.entity.EntityType: an entity or entry type; createInstance() makes an empty object. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }
}
