/** Stand-in for the platform's kd.bos.entity.BillEntityType: the type of a bill entity (declared "bill" in the metadata file). */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }
}
