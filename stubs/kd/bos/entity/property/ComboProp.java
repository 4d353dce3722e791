/** Stand-in for the platform's kd.bos.entity.property.ComboProp: a combo field with its items. */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;
import stub.PlainProp;

public class ComboProp extends PlainProp {
    private final List<ValueMapItem> items;

    public ComboProp(String name, List<ValueMapItem> items) {
        super(name);
        this.items = items;
    }

    public List<ValueMapItem> getComboItems() {
        return items;
    }
}
