/**
 * Stand-in for the platform's kd.bos.org.utils.DynamicObjectUtils: copies an object's fields into
 * another, except the ignored names (a name also covers its "_id" form); entry rows are copied as
 * new rows with new ids.
 */
package kd.bos.org.utils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        for (Map.Entry<String, Object> e : source.stubFields().entrySet()) {
            String key = e.getKey();
            String base = key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
            if (ignored(ignoreKeys, key) || ignored(ignoreKeys, base)) {
                continue;
            }
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    copy(row, rows.addNew(), Collections.singleton("id"));
                }
            } else {
                target.set(key, e.getValue());
            }
        }
    }

    private static boolean ignored(Set<String> ignoreKeys, String key) {
        if (ignoreKeys != null) {
            for (String k : ignoreKeys) {
                if (k != null && k.trim().equalsIgnoreCase(key)) {
                    return true;
                }
            }
        }
        return false;
    }
}
