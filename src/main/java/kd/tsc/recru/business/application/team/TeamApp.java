/*
 * Coordinates how recruitment teams and their roles and members are saved, using TeamDomainService
 * and RoleDomainService. Each write method runs its domain calls in one required transaction,
 * marks it for rollback and rethrows on any exception, and returns a small map with the affected
 * id. composeTeam saves a team with its roles and members in one pass, and rebuilds the roles and
 * members from scratch when the team already exists. The paged query fetches one page of team ids,
 * adds per-team role and member counts through DataSet group-by and left joins, and maps each row
 * to a TeamStatisticDto. getAiInfo resolves configured assistant and flow ids for the
 * team-creation agent.
 */
package kd.tsc.recru.business.application.team;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tsc.recru.business.application.chat.OrchestrationApp;
import kd.tsc.recru.business.domain.team.RoleDomainService;
import kd.tsc.recru.business.domain.team.TeamDomainService;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.common.dto.PageDto;
import kd.tsc.recru.common.dto.Pagination;
import kd.tsc.recru.common.dto.TeamRoleDto;
import kd.tsc.recru.common.dto.TeamRoleMemberDto;
import kd.tsc.recru.common.dto.TeamStatisticDto;

public class TeamApp {
    private static final Log logger = LogFactory.getLog(TeamApp.class);
    private TeamDomainService teamDomainService = new TeamDomainService();
    private RoleDomainService roleDomainService = new RoleDomainService();


    /**
     * Whether "id" is present in teamParams decides between update and create. Roles are inserted
     * before members because each member's teamRoleId comes from the role-name map that
     * addTeamRole returns.
     */
    public Map<String, Object> composeTeam(Map<String, Object> teamParams, List<Map> roleParams, List<Map> memberParams) {
        Map<String, Object> data = new HashMap<>(10);
        Object teamId = teamParams.get("id");
        try (TXHandle txHandle = TX.required()) {
            try {
                if (teamId != null) {
                    // remove("id") takes the id out of teamParams before the update call, and the
                    // cast requires it to be a String. The roles and members are then deleted, so
                    // the inserts below replace the old ones instead of merging with them.
                    teamDomainService.updateTeamById(teamParams, (String) teamParams.remove("id"));
                    //清理数据  角色 成员
                    roleDomainService.deleteAllTeamRoleAndMember(Long.parseLong(teamId.toString()));
                } else {
                    teamId = teamDomainService.addTeam(teamParams);
                }
                // The returned map is looked up by role name to get each member's role id. A
                // member whose roleName is not among the roles just added gets a null teamRoleId.
                Map<String, Object> teamRoleResult = roleDomainService.addTeamRole(roleParams, teamId.toString());
                // Each member map is changed in place: roleName is removed and teamId and
                // teamRoleId are added. The whole list is then saved in a single call.
                for (Map<String, Object> member : memberParams) {
                    String roleName = (String) member.remove("roleName");
                    member.put("teamId", teamId);
                    member.put("teamRoleId", teamRoleResult.get(roleName));
                }
                roleDomainService.saveTeamRoleMember(memberParams);
                data.put("id", teamId.toString());
            } catch (Exception e) {
                // Marking rollback before rethrowing means nothing from this call is committed,
                // and the caller still gets the original exception.
                txHandle.markRollback();
                logger.warn("teamApp composeTeam error", e);
                throw e;
            }
        }
        return data;
    }

    public Map<String, Object> addTeam(Map<String, Object> teamParams) {
        Map<String, Object> data = new HashMap<>(10);
        try (TXHandle txHandle = TX.required()) {
            try {
                Long id = teamDomainService.addTeam(teamParams);
                data.put("id", id.toString());
            } catch (Exception e) {
                txHandle.markRollback();
                logger.warn("teamApp addTeam error", e);
                throw e;
            }
        }
        return data;
    }

    /**
     * A non-numeric teamId makes Long.valueOf throw inside the try, so the transaction is marked
     * for rollback and the exception is rethrown. The team row and its roles and members are
     * removed in the same transaction.
     */
    public Map<String, Object> deleteTeam(String teamId) {
        Map<String, Object> data = new HashMap<>(10);
        try (TXHandle txHandle = TX.required()) {
            try {
                Long teamIdLong = Long.valueOf(teamId);
                teamDomainService.delete(new Object[]{teamIdLong});
                roleDomainService.deleteTeamAllRoleAndMember(teamIdLong);
                data.put("id", teamId);
            } catch (Exception e) {
                txHandle.markRollback();
                logger.warn("teamApp deleteTeam error", e);
                throw e;
            }
        }
        return data;
    }

    public Map<String, Object> updateTeam(Map<String, Object> teamParams) {
        Map<String, Object> data = new HashMap<>(10);
        try (TXHandle txHandle = TX.required()) {
            try {
                // Unlike composeTeam, the id stays in teamParams here. It must be a String, or the
                // cast throws and the transaction rolls back.
                teamDomainService.updateTeamById(teamParams, (String) teamParams.get("id"));
                data.put("id", teamParams.get("id"));
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        return data;
    }

    /**
     * The caller's params map is changed: the keys it handles are removed from it.
     */
    public PageDto<List<TeamStatisticDto>> queryTeamByPage(Map<String, Object> params) {
        logger.info("queryTeamByPage params:{}", JSON.toJSONString(params));
        // Every query is limited to status "C" and to records created by the current user,
        // whatever params holds.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("creator", "=", RequestContext.get().getCurrUserId());
        if (params.containsKey("teamStatus")) {
            qFilter.and("team_status", "in", params.remove("teamStatus"));
        }
        if (params.containsKey("id")) {
            qFilter.and("id", "=", Long.parseLong((String) params.remove("id")));
        }
        // pageNo and pageSize must be taken out before the forEach below, which turns every
        // remaining entry into an equality condition. If either key is missing, the null Integer
        // fails when unboxed for the int overload.
        Integer pageNo = (Integer) params.remove("pageNo");
        Integer pageSize = (Integer) params.remove("pageSize");
        params.forEach((key, value) -> qFilter.and(key, "=", value));
        PageDto pageDto = queryTeamByPage(pageNo, pageSize, qFilter);
        // The total is counted separately with the same filter, so it covers all matching teams
        // and not just this page.
        int total = teamDomainService.count(teamDomainService.getEntityName(), new QFilter[]{qFilter});
        pageDto.getPagination().setTotal(total);
        return pageDto;
    }

    /**
     * The first query returns only one page of team ids in createtime order. The full team fields
     * and the counts are then loaded by those ids.
     */
    public PageDto queryTeamByPage(int pageNo, int pageSize, QFilter qFilter) {
        DynamicObject[] teams = teamDomainService.queryByPage("id, name", (qFilter).toArray(), "createtime desc", pageNo, pageSize);
        List<Long> teamIds = Arrays.stream(teams).map(team -> (Long) team.get("id")).collect(Collectors.toList());
        QFilter teamIdFilter = new QFilter("team", "in", teamIds);
        //队伍
        String teamFields = "id,name,target,team_status,min_size,max_size, start_date, end_date, createtime";
        //角色
        String roleFields = "id as role_id,team";
        //成员
        String memberFields = "id as member_id,team";
        try (DataSet teamData = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName() + "getTeam",
                "recru_team", teamFields, new QFilter("id", "in", teamIds).toArray(), "createtime desc", pageSize);
        // Role rows are grouped by team into role_count. Member rows are grouped the same way into
        // member_count.
             DataSet roleCount = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName() + "statisticRole",
                "recru_team_role", roleFields, teamIdFilter.toArray(), "id").groupBy(new String[]{"team"}).count("role_count").finish();
             DataSet memberCount = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName() + "statisticMember",
                "recru_role_member", memberFields, teamIdFilter.toArray(), "id").groupBy(new String[]{"team"}).count("member_count").finish();
        //join
             DataSet finalDataSet = teamData.leftJoin(roleCount).on("id", "team").select(teamFields.split(","), new String[]{"role_count"}).finish()
                .leftJoin(memberCount).on("id", "team").select((teamFields + "," + "role_count").split(","), new String[]{"member_count"}).finish()) {
            return new PageDto(new Pagination(pageNo, pageSize), composeParam(finalDataSet));
        }
    }

    /**
     * Reads the dataset once, top to bottom. For each row it makes one more query, through
     * queryTeamLeader, to fill in the leader.
     */
    private List<TeamStatisticDto> composeParam(DataSet finalDataSet) {
        List<TeamStatisticDto> teamStatisticDtoList = new ArrayList<>(10);
        while (finalDataSet.hasNext()) {
            Row next = finalDataSet.next();
            TeamStatisticDto teamStatisticDto = new TeamStatisticDto();
            //赋值
            teamStatisticDto.setId(next.getLong("id").toString());
            teamStatisticDto.setName(next.getString("name"));
            teamStatisticDto.setTarget(next.getString("target"));
            teamStatisticDto.setStartDate(next.getDate("start_date"));
            teamStatisticDto.setEndDate(next.getDate("end_date"));
            teamStatisticDto.setTeamStatus(next.getString("team_status"));
            teamStatisticDto.setMinSize(next.getInteger("min_size"));
            teamStatisticDto.setMaxSize(next.getInteger("max_size"));
            teamStatisticDto.setCreateTime(next.getDate("createtime"));
            // A null count from the left join leaves the DTO's count unset instead of failing on
            // conversion.
            if (next.get("role_count") != null) {
                teamStatisticDto.setRoleCount(next.getInteger("role_count"));
            }
            if (next.get("member_count") != null) {
                teamStatisticDto.setMemberCount(next.getInteger("member_count"));
            }
            teamStatisticDto.setLeader(roleDomainService.queryTeamLeader(next.getLong("id")));
            teamStatisticDtoList.add(teamStatisticDto);
        }
        return teamStatisticDtoList;
    }

    /**
     * Does nothing unless agentId is "team_create", leaving result untouched. Otherwise it adds
     * "teamAssistant" and "responsibilityAssistant" to result, each a map of assistantId, skillId
     * (the flow id) and skillType "process", with the numbers read from configuration.
     */
    public void getAiInfo(Map<String, Object> result, String agentId) {
        if (!"team_create".equals(agentId)) {
            return;
        }

        Map<String, Object> teamAssistantMap = new HashMap<>();
        String teamAssistantNumber = CommonUtils.getValueByConfigNum("team_assistant");
        String teamFlowNumber = CommonUtils.getValueByConfigNum("team_flow");
        Long assistantId = OrchestrationApp.getAssistantByNumber(teamAssistantNumber);
        String teamFlowId = OrchestrationApp.getFlowIdByNumber(teamFlowNumber);

        teamAssistantMap.put("assistantId", assistantId);
        teamAssistantMap.put("skillId", teamFlowId);
        teamAssistantMap.put("skillType", "process");

        Map<String, Object> responsibilityMap = new HashMap<>();
        String responsibilityAssistantNumber = CommonUtils.getValueByConfigNum("responsibility_assistant");
        String responsibilityFlowNumber = CommonUtils.getValueByConfigNum("responsibility_flow");
        String responsibilityFlowId = OrchestrationApp.getFlowIdByNumber(responsibilityFlowNumber);

        responsibilityMap.put("skillId", responsibilityFlowId);
        responsibilityMap.put("skillType", "process");
        Long assistantByNumber = OrchestrationApp.getAssistantByNumber(responsibilityAssistantNumber);
        responsibilityMap.put("assistantId", assistantByNumber);

        result.put("teamAssistant", teamAssistantMap);
        result.put("responsibilityAssistant", responsibilityMap);
    }

    /**
     * Removes the role together with its members in one transaction and echoes the role id back.
     */
    public Map<String, Object> deleteTeamRole(Long teamRoleId) {
        Map<String, Object> data = new HashMap<>(10);
        try (TXHandle txHandle = TX.required()) {
            try {
                roleDomainService.deleteTeamRoleAndMember(teamRoleId);
                data.put("id", teamRoleId);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        return data;
    }

    public List<Map<String, Object>> addTeamRole(List<TeamRoleDto> teamRoleDtoList) {
        List<Map<String, Object>> dataList = new ArrayList<>(20);
        try (TXHandle txHandle = TX.required()) {
            try {
                // The DTOs are turned into JSON and back into plain maps because addTeamRole takes
                // a list of maps.
                List<Map> paramList = JSON.parseArray(JSON.toJSONString(teamRoleDtoList), Map.class);
                // All roles are saved under the first element's team id. An empty list throws
                // inside the try, so the transaction is marked for rollback and the exception is
                // rethrown.
                Map<String, Object> result = roleDomainService.addTeamRole(paramList, teamRoleDtoList.get(0).getTeamId());
                // The returned list always holds exactly one map, the role-name-to-id result from
                // addTeamRole.
                dataList.add(result);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        return dataList;
    }

    public Map<String, Object> updateTeamRole(TeamRoleDto teamRoleDto) {
        Map<String, Object> data = new HashMap<>(10);
        try (TXHandle txHandle = TX.required()) {
            try {
                roleDomainService.updateTeamRole(teamRoleDto);
                data.put("id", teamRoleDto.getId());
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        return data;
    }

    /**
     * The returned map is always empty; only the transaction outcome tells the caller whether it
     * worked.
     */
    public Map<String, Object> batchUpdateTeamRole(List<TeamRoleDto> teamRoleDtoList) {
        Map<String, Object> data = new HashMap<>(10);
        try (TXHandle txHandle = TX.required()) {
            try {
                roleDomainService.batchUpdateTeamRole(teamRoleDtoList);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        return data;
    }

    /**
     * As with batchUpdateTeamRole, success returns an empty map and failure rolls back and
     * rethrows.
     */
    public Map<String, Object> batchUpdateTeamMember(List<TeamRoleMemberDto> teamRoleMemberDtoList) {
        Map<String, Object> data = new HashMap<>(10);
        try (TXHandle txHandle = TX.required()) {
            try {
                roleDomainService.batchUpdateTeamMember(teamRoleMemberDtoList);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        return data;
    }
}
