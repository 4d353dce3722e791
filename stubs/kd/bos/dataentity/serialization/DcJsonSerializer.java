/** Stand-in for the platform's kd.bos.dataentity.serialization.DcJsonSerializer: objects of the known types to JSON text and back. */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DcJsonSerializer {
    private final List<IDataEntityType> types;

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    public String serializeToString(Object value, Object option) {
        return JSON.toJSONString(value);
    }

    /** Reads text written by serializeToString back into an object of the first known type. */
    public Object deserializeFromString(String text, Object option) {
        try {
            return JSON.parseObject(text, Class.forName(types.get(0).getName()));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
