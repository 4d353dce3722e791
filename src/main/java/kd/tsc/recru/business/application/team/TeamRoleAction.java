/*
 * Looks up standard roles for an AI prompt flow and returns them as JSON. It reads "role_list"
 * from the input, cleans it with AIPromptService.formatResult, and parses it as a JSON array of
 * objects whose "name" values become an "in" filter. Blank or unparsable input leaves the filter
 * null, and that null is passed to getStdRole as is. Each role is flattened into a map keyed by
 * localized labels and written as a JSON string under "std_role" into the input map, which is then
 * returned.
 */
package kd.tsc.recru.business.application.team;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.domain.team.RoleDomainService;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.util.HRStringUtils;

/**
 * 按角色列表筛选标准角色
 */
public class TeamRoleAction implements IGPTAction {
    private static final Log log = LogFactory.getLog(TeamRoleAction.class);
    private final RoleDomainService roleDomainService = new RoleDomainService();

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        String roleList = map.get("role_list");
        log.info("TeamRoleAction#invokeAction start by roleList {}", roleList);
        QFilter qFilter = null;
        // 进入过滤逻辑，否则查询全部
        if (HRStringUtils.isNotBlank(roleList)) {
            try {
                roleList = AIPromptService.formatResult(roleList, false);
                JSONArray roleArray = JSONArray.parseArray(roleList);
                List<String> roleNameList = roleArray.stream().map(o -> {
                    JSONObject jsonObject = JSONObject.parseObject(o.toString());
                    return jsonObject.getString("name");
                }).collect(Collectors.toList());
                // The filter is assigned only after the whole array has parsed, so a failure
                // partway through leaves qFilter null.
                qFilter = new QFilter("name", "in", roleNameList);
            } catch (Exception e) {
                // A parse failure is only logged; the lookup still runs, as it does for blank
                // input.
                log.warn("TeamRoleAction#invokeAction error roleList {}", roleList, e);
            }
        }
        DynamicObject[] stdRoleArray = roleDomainService.getStdRole(qFilter);
        log.info("TeamRoleAction#invokeAction stdRoleArray size {}", stdRoleArray == null ? 0 : stdRoleArray.length);
        // A null result returns the input map unchanged, with no "std_role" entry.
        if (null == stdRoleArray) {
            return map;
        }

        // The labels are loaded through ResManager, so the JSON keys depend on the current
        // language.
        String roleName = ResManager.loadKDString("角色名称", "TeamRoleAction_0", "tsc-recru-business");
        String roleResponsibility = ResManager.loadKDString("角色职责", "TeamRoleAction_1", "tsc-recru-business");
        String roleClassification = ResManager.loadKDString("角色分类", "TeamRoleAction_2", "tsc-recru-business");
        String roleIndustry = ResManager.loadKDString("角色所属行业", "TeamRoleAction_3", "tsc-recru-business");
        String roleId = ResManager.loadKDString("角色ID", "TeamRoleAction_4", "tsc-recru-business");

        List<Map<String, Object>> stdRoleList = new ArrayList<>();
        Arrays.stream(stdRoleArray).forEach(stdRole -> {
            Map<String, Object> stdRoleMap = new HashMap<>();

            String name = stdRole.getString("name");
            String responsibility = stdRole.getString("responsibility");
            String classification = stdRole.getString("classification");
            String industry = stdRole.getString("industry");
            stdRoleMap.put(roleName, name);
            stdRoleMap.put(roleResponsibility, responsibility);
            stdRoleMap.put(roleClassification, classification);
            stdRoleMap.put(roleIndustry, industry);
            stdRoleMap.put(roleId, stdRole.getString("id"));

            stdRoleList.add(stdRoleMap);
        });

        // 字段：std_role
        map.put("std_role", JSONObject.toJSONString(stdRoleList));
        return map;
    }
}
