/*
 * Ensures a fixed system user exists for the recruitment agent by looking it up by number and
 * registering it through the user service when absent. It returns that user's email in either
 * case.
 */
package kd.tsc.recru.business.domain.init;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class InitAccountService {



    /**
     * The returned email is always the fixed constant; nothing tells the caller whether the
     * account was just created or already existed.
     */
    public String generateAccount(){
        String userNumber = "recru_hrai_agent";
        String userEmail = "recru_hrai_agent@company.example";
        // 按编码过滤用户
        QFilter numFilter = new QFilter("number", "=", userNumber);
        // 获取用户信息，不存在时创建该用户
        DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "number", new QFilter[]{numFilter});
        if (userObj == null) {
            UserParam userParam = new UserParam();
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("name", userNumber);
            dataMap.put("number", userNumber);
            // The new user is created with usertype "6", and its name and number are both the
            // fixed user number.
            dataMap.put("usertype", "6");
            dataMap.put("email", userEmail);
            userParam.setDataMap(dataMap);
            UserServiceHelper.add(Collections.singletonList(userParam));
        }
        return userEmail;
    }






}
