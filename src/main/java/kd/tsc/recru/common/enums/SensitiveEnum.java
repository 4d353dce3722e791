/*
 * Kinds of sensitive data the log maskers hide. Each kind lists the lower-case key fragments that
 * mark a field of that kind; a key containing any fragment counts as sensitive.
 */
package kd.tsc.recru.common.enums;

import java.util.Locale;

/**
 * 敏感字段类型
 */
public enum SensitiveEnum {
    PHONE("phone", "mobile"),
    EMAIL("email"),
    PASSWORD("password", "passwd", "pwd"),
    TOKEN("token", "secret"),
    ID_CARD("idcard", "personid");

    private final String[] aliases;

    SensitiveEnum(String... aliases) {
        this.aliases = aliases;
    }

    public String[] getLowerCaseAliases() {
        String[] lower = new String[aliases.length];
        for (int i = 0; i < aliases.length; i++) {
            lower[i] = aliases[i].toLowerCase(Locale.ROOT);
        }
        return lower;
    }
}
