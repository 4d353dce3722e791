/** Stand-in for the platform's kd.bos.entity.plugin.support.util.ReflectionUtils. */
package kd.bos.entity.plugin.support.util;

import java.lang.reflect.Field;

public class ReflectionUtils {
    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
