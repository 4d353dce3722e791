/**
 * Stand-in for the platform's kd.bos.dataentity.entity.OrmLocaleValue: texts keyed by language
 * ("zh_CN" is the current one here); prints as the current text.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class OrmLocaleValue extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
    public static final String CURRENT = "zh_CN";

    public String getLocaleValue() {
        String v = get(CURRENT);
        if (v == null && !isEmpty()) {
            v = containsKey("GLang") ? get("GLang") : values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(CURRENT, value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
