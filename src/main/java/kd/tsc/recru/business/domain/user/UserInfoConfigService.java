/*
 * Reads one user's per-node confirmation settings from recru_userconfig and flattens each row into
 * a map with userId, nodeId and makeSure.
 */
package kd.tsc.recru.business.domain.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;

/**
* 员工配置
*
*/
public class UserInfoConfigService {
    private static final Log LOG =LogFactory.getLog(UserInfoConfigService.class);
    private static final HRBaseServiceHelper USER_Config_SERVICE_HELPER =HRBaseServiceHelper.create("recru_userconfig");


    public static List<Map<String, Object>> getUserConfigInfo(Long userId){
        // A blank id and an empty query both return a new empty list, so callers never receive
        // null.
        if (HRStringUtils.isBlank(userId)){
            return new ArrayList<>();
        }
        DynamicObject[] dynamicObjects = USER_Config_SERVICE_HELPER.query("user,makesure,node", new QFilter[]{new QFilter("user.id", "=", userId)});
        if (null == dynamicObjects || 0 == dynamicObjects.length){
            return new ArrayList<>();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        // One map per row in query order, holding the ids of the referenced user and node rather
        // than the objects themselves.
        Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
            Map<String, Object> map = new HashMap<>();
            map.put("userId", dynamicObject.getLong("user.id"));
            map.put("nodeId", dynamicObject.getLong("node.id"));
            map.put("makeSure", dynamicObject.getBoolean("makesure"));
            list.add(map);
        });
        return list;
    }
}
