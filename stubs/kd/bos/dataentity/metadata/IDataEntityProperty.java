/** Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityProperty: a field of an entity. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
}
