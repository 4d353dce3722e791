/**
 * Stand-in for the platform's kd.bos.servicehelper.user.UserServiceHelper: users are the "bos_user" records of
 * the store (fields id, number, name, username, email, phone, picturefield = avatar path, isadmin...).
 */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class UserServiceHelper {
    private static final String USER = "bos_user";
    private static final String INFO_FIELDS = "id,number,name,username,email,phone,picturefield";

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user's fields (id, number, name, username, email, phone, picturefield) as a new map; empty if unknown. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject user = QueryServiceHelper.queryOne(USER, INFO_FIELDS, new QFilter[]{new QFilter("id", "=", userId)});
        if (user != null) {
            for (String field : INFO_FIELDS.split(",")) {
                info.put(field, user.get(field));
            }
        }
        return info;
    }

    /** Each known user's avatar path (field picturefield), for the users that have one. */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean withDefault) {
        Map<Long, String> paths = new HashMap<>();
        if (userIds == null || userIds.isEmpty()) {
            return paths;
        }
        for (DynamicObject user : QueryServiceHelper.query(USER, "id,picturefield", new QFilter[]{new QFilter("id", "in", userIds)})) {
            String path = user.getString("picturefield");
            if (path != null && !path.trim().isEmpty()) {
                paths.put(user.getLong("id"), path);
            }
        }
        return paths;
    }

    /** Adds each user as a new bos_user record with the fields of its data map; the param gets the new id. */
    public static void add(List<UserParam> users) {
        if (users == null) {
            return;
        }
        for (UserParam param : users) {
            DynamicObject user = BusinessDataServiceHelper.newDynamicObject(USER);
            if (param.getDataMap() != null) {
                for (Map.Entry<String, Object> e : param.getDataMap().entrySet()) {
                    user.set(e.getKey(), e.getValue());
                }
            }
            Object[] pks = SaveServiceHelper.save(new DynamicObject[]{user});
            if (pks != null && pks.length > 0 && pks[0] != null) {
                param.setId(Long.parseLong(String.valueOf(pks[0])));
            }
            param.setSuccess(true);
        }
    }
}
