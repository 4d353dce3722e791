/** Stand-in for the platform's kd.bos.dataentity.entity.LocaleString: a multi-language text. */
package kd.bos.dataentity.entity;

import java.util.Map;

public class LocaleString extends OrmLocaleValue implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }
}
