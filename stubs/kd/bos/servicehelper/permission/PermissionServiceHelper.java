/** Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: the admin flag is field "isadmin" of the user's bos_user record. */
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** True when the user's record has isadmin true (or "1"/"true"); false for an unknown user. */
    public static boolean isAdminUser(long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,isadmin", new QFilter[]{new QFilter("id", "=", userId)});
        if (user == null) {
            return false;
        }
        Object flag = user.get("isadmin");
        if (flag instanceof Boolean) {
            return (Boolean) flag;
        }
        if (flag instanceof Number) {
            return ((Number) flag).intValue() != 0;
        }
        return flag != null && ("1".equals(flag.toString().trim()) || "true".equalsIgnoreCase(flag.toString().trim()));
    }
}
