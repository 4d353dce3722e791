/** Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityType: an entity type, by name. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
