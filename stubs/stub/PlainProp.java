/** Stand-in engine part: a field of an entity known only by its name (the platform's field kinds extend it here). */
package stub;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PlainProp implements IDataEntityProperty {
    private final String name;

    public PlainProp(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
