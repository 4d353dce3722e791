/*
 * Domain service of team roles and role members. Roles live in recru_team_role (team, name and
 * the caller's other role keys), members in recru_role_member (team, team_role and the caller's
 * member keys); like TeamDomainService, each camelCase key of a caller's map is stored under its
 * snake_case field name, blank values are skipped, teamId goes to the team reference and
 * teamRoleId to the team_role reference. Standard roles (recru_std_role: name, responsibility,
 * classification, industry) are the catalogue the team agent picks roles from. The leader of a
 * team is the member flagged is_leader, else the first member of a role whose name marks a
 * leading role. Invalid input throws KDBizException, so the callers' transactions roll back.
 */
package kd.tsc.recru.business.domain.team;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRArrayUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.common.dto.TeamRoleDto;
import kd.tsc.recru.common.dto.TeamRoleMemberDto;

/**
 * 团队角色领域层
 *
 * @desc 团队角色、角色成员、标准角色
 */
public class RoleDomainService extends HRBaseServiceHelper {
    /**
     * Logs each rejected input before its KDBizException is thrown.
     */
    private static final Log log = LogFactory.getLog(RoleDomainService.class);
    private static final String ENTITY_NAME = "recru_team_role";
    private static final String MEMBER_ENTITY_NAME = "recru_role_member";
    private static final String STD_ROLE_ENTITY_NAME = "recru_std_role";
    private static final String TEAM_ENTITY_NAME = "recru_team";

    /** 调用方参数中不按字段直接写入的键 */
    private static final List<String> RESERVED_KEYS = Arrays.asList("id", "teamId", "teamRoleId", "roleName");

    /** 负责人角色名称关键字 */
    private static final List<String> LEADER_ROLE_KEYWORDS = Arrays.asList("负责人", "经理", "主管", "组长", "队长", "leader", "manager", "lead");

    /**
     * The class itself is bound to recru_team_role through super, so unqualified query, save,
     * update and deleteByFilter calls act on roles; members, standard roles and teams each use
     * their own helper.
     */
    private final HRBaseServiceHelper memberHelper = new HRBaseServiceHelper(MEMBER_ENTITY_NAME);
    private final HRBaseServiceHelper stdRoleHelper = new HRBaseServiceHelper(STD_ROLE_ENTITY_NAME);
    private final HRBaseServiceHelper teamHelper = new HRBaseServiceHelper(TEAM_ENTITY_NAME);

    /**
     * Binds the inherited helper methods to the team role entity.
     */
    public RoleDomainService() {
        super(ENTITY_NAME);
    }

    /**
     * 查询标准角色
     *
     * @param filter 过滤条件，null 查询全部
     * @return 标准角色
     */
    public DynamicObject[] getStdRole(QFilter filter) {
        // A null filter becomes an empty filter array, so every standard role is returned, ordered
        // by id.
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[]{filter};
        return stdRoleHelper.query("id,number,name,responsibility,classification,industry", filters, "id asc");
    }

    /**
     * 新增团队角色
     *
     * @param roles  角色参数（roleName 或 name 为角色名称）
     * @param teamId 团队ID
     * @return 角色名称 -> 角色ID
     */
    public Map<String, Object> addTeamRole(List<Map> roles, String teamId) {
        // The team is checked before the empty-list test, so an unknown team throws even when no
        // roles are passed.
        long team = checkTeam(teamId);
        Map<String, Object> result = new LinkedHashMap<>();
        if (roles == null || roles.isEmpty()) {
            return result;
        }
        // One user id and one timestamp are stamped on every row of the batch.
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<DynamicObject> roleList = new ArrayList<>(roles.size());
        for (Map<String, Object> params : roles) {
            // roleName takes precedence over name; see getRoleName.
            String roleName = getRoleName(params);
            if (HRStringUtils.isBlank(roleName)) {
                log.warn("RoleDomainService#addTeamRole role name is empty, params {}", params);
                // One blank name aborts the whole batch before anything is saved.
                throw new KDBizException(ResManager.loadKDString("角色名称不能为空。", "RoleDomainService_0", "tsc-recru-business", new Object[0]));
            }
            DynamicObject role = generateEmptyDynamicObject();
            role.set("team", team);
            role.set("name", roleName);
            // setFields runs after team and name are set, and status, enable and the audit fields
            // come after it, so a caller key mapping to any of those audit fields is overwritten.
            setFields(role, params);
            role.set("status", "C");
            role.set("enable", "1");
            role.set("creator", currUserId);
            role.set("createtime", now);
            role.set("modifier", currUserId);
            role.set("modifytime", now);
            roleList.add(role);
        }
        // Ids are read back from the saved objects; if two roles share a name, the later one's id
        // replaces the earlier one's in the result map.
        save(roleList.toArray(new DynamicObject[0]));
        for (DynamicObject role : roleList) {
            result.put(role.getString("name"), String.valueOf(role.getLong("id")));
        }
        return result;
    }

    /**
     * 保存角色成员（每个成员需有 teamId，teamRoleId 为所属角色）
     *
     * @param members 成员参数
     */
    public void saveTeamRoleMember(List<Map> members) {
        // Returns before reading the request context when there is nothing to save.
        if (members == null || members.isEmpty()) {
            return;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<DynamicObject> memberList = new ArrayList<>(members.size());
        for (Map<String, Object> params : members) {
            // toLong accepts a Number or numeric text; a missing or blank teamId gives 0 and
            // rejects the batch.
            long team = toLong(params.get("teamId"));
            if (team == 0L) {
                log.warn("RoleDomainService#saveTeamRoleMember team id is empty, params {}", params);
                throw new KDBizException(ResManager.loadKDString("成员所属团队为空。", "RoleDomainService_1", "tsc-recru-business", new Object[0]));
            }
            long teamRole = toLong(params.get("teamRoleId"));
            // A role id of 0 only logs; the member is still saved, just without a team_role.
            if (teamRole == 0L) {
                // A member whose role name was not among the saved roles keeps no role.
                log.warn("RoleDomainService#saveTeamRoleMember member without role, params {}", params);
            }
            DynamicObject member = memberHelper.generateEmptyDynamicObject();
            member.set("team", team);
            if (teamRole != 0L) {
                member.set("team_role", teamRole);
            }
            // teamId and teamRoleId are reserved keys, so setFields does not copy them into
            // team_id or team_role_id fields.
            setFields(member, params);
            member.set("status", "C");
            member.set("enable", "1");
            member.set("creator", currUserId);
            member.set("createtime", now);
            member.set("modifier", currUserId);
            member.set("modifytime", now);
            memberList.add(member);
        }
        // All members are saved in one batch after every entry has passed validation.
        memberHelper.save(memberList.toArray(new DynamicObject[0]));
    }

    /**
     * 修改团队角色
     */
    public void updateTeamRole(TeamRoleDto teamRoleDto) {
        if (teamRoleDto == null) {
            throw new KDBizException(ResManager.loadKDString("角色信息为空。", "RoleDomainService_2", "tsc-recru-business", new Object[0]));
        }
        // loadRoleForUpdate throws if the id is 0 or unknown, so updateOne only runs on an
        // existing role.
        DynamicObject role = loadRoleForUpdate(teamRoleDto);
        updateOne(role);
    }

    /**
     * 批量修改团队角色
     */
    public void batchUpdateTeamRole(List<TeamRoleDto> teamRoleDtoList) {
        if (teamRoleDtoList == null || teamRoleDtoList.isEmpty()) {
            return;
        }
        List<DynamicObject> roles = new ArrayList<>(teamRoleDtoList.size());
        for (TeamRoleDto teamRoleDto : teamRoleDtoList) {
            // Null entries are skipped; because loading throws on the first unknown id, no role is
            // updated when any one is missing.
            if (teamRoleDto != null) {
                roles.add(loadRoleForUpdate(teamRoleDto));
            }
        }
        update(roles.toArray(new DynamicObject[0]));
    }

    /**
     * 批量修改角色成员：有 id 的修改，无 id 的新增到 teamId 团队
     */
    public void batchUpdateTeamMember(List<TeamRoleMemberDto> teamRoleMemberDtoList) {
        if (teamRoleMemberDtoList == null || teamRoleMemberDtoList.isEmpty()) {
            return;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<DynamicObject> updates = new ArrayList<>(teamRoleMemberDtoList.size());
        List<Map> inserts = new ArrayList<>();
        // Entries are split by id: an id of 0 goes to the insert list, any other id must name an
        // existing member.
        for (TeamRoleMemberDto memberDto : teamRoleMemberDtoList) {
            if (memberDto == null) {
                continue;
            }
            // fastjson turns the DTO's bean properties into map keys, which setFields then copies
            // as snake_case fields.
            Map<String, Object> params = toMap(memberDto);
            long memberId = toLong(params.get("id"));
            if (memberId == 0L) {
                inserts.add(params);
                continue;
            }
            // Each existing member is loaded with a separate query.
            DynamicObject member = memberHelper.queryOne(memberId);
            if (member == null) {
                log.warn("RoleDomainService#batchUpdateTeamMember member not found, id {}", memberId);
                // Throwing here comes before any update or insert, so one unknown id blocks the
                // whole batch.
                throw new KDBizException(ResManager.loadKDString("成员信息修改失败，成员不存在。", "RoleDomainService_3", "tsc-recru-business", new Object[0]));
            }
            long teamRole = toLong(params.get("teamRoleId"));
            // The team_role reference changes only when a non-zero teamRoleId is given; team is
            // never changed on update.
            if (teamRole != 0L) {
                member.set("team_role", teamRole);
            }
            setFields(member, params);
            member.set("modifier", currUserId);
            member.set("modifytime", now);
            updates.add(member);
        }
        // Updates are written before inserts; inserts go through saveTeamRoleMember, which rejects
        // entries without teamId.
        if (!updates.isEmpty()) {
            memberHelper.update(updates.toArray(new DynamicObject[0]));
        }
        if (!inserts.isEmpty()) {
            saveTeamRoleMember(inserts);
        }
    }

    /**
     * 删除团队角色及其成员
     */
    public void deleteTeamRoleAndMember(Long teamRoleId) {
        // A null or 0 id is ignored, so no delete filter runs.
        if (teamRoleId == null || teamRoleId == 0L) {
            return;
        }
        // Members go before the role so that no member is left pointing at a deleted role.
        memberHelper.deleteByFilter(new QFilter[]{new QFilter("team_role", "=", teamRoleId)});
        deleteByFilter(new QFilter[]{new QFilter("id", "=", teamRoleId)});
    }

    /**
     * 删除团队下全部角色及成员
     */
    public void deleteAllTeamRoleAndMember(long teamId) {
        // Takes a primitive, so there is no null check; deleteTeamAllRoleAndMember does that check
        // for a Long id.
        memberHelper.deleteByFilter(new QFilter[]{new QFilter("team", "=", teamId)});
        deleteByFilter(new QFilter[]{new QFilter("team", "=", teamId)});
    }

    /**
     * 删除团队下全部角色及成员
     */
    public void deleteTeamAllRoleAndMember(Long teamId) {
        if (teamId == null) {
            return;
        }
        // Delegates so that both entry points delete members first, then roles.
        deleteAllTeamRoleAndMember(teamId.longValue());
    }

    /**
     * 查询团队负责人
     *
     * @param teamId 团队ID
     * @return 负责人 {id, name, teamRoleId, roleName}，无则 null
     */
    public Map<String, Object> queryTeamLeader(Long teamId) {
        if (teamId == null || teamId == 0L) {
            return null;
        }
        // Members are read in creation order, so the earliest member wins when several qualify.
        DynamicObject[] members = memberHelper.query("id,name,team,team_role,is_leader",
                new QFilter[]{new QFilter("team", "=", teamId)}, "createtime asc");
        if (HRArrayUtils.isEmpty(members)) {
            return null;
        }
        // Maps role id to name for this team's roles, used both for the keyword test and for the
        // returned roleName.
        DynamicObject[] roles = query("id,name", new QFilter[]{new QFilter("team", "=", teamId)});
        Map<Long, String> roleNames = new HashMap<>(16);
        for (DynamicObject role : roles) {
            roleNames.put(role.getLong("id"), role.getString("name"));
        }
        DynamicObject leader = null;
        // An explicit is_leader flag wins over any role-name match, wherever that member sits in
        // the order.
        for (DynamicObject member : members) {
            if (isTrue(member.get("is_leader"))) {
                leader = member;
                break;
            }
        }
        if (leader == null) {
            // Fallback: the first member whose role name contains a leader keyword; a member
            // without a role has no name here and never matches.
            for (DynamicObject member : members) {
                if (isLeaderRole(roleNames.get(member.getLong("team_role.id")))) {
                    leader = member;
                    break;
                }
            }
        }
        if (leader == null) {
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        long roleId = leader.getLong("team_role.id");
        result.put("id", String.valueOf(leader.getLong("id")));
        result.put("name", leader.getString("name"));
        // A leader without a role gets an empty teamRoleId text.
        result.put("teamRoleId", roleId == 0L ? "" : String.valueOf(roleId));
        result.put("roleName", roleNames.get(roleId));
        return result;
    }

    /**
     * Shared by the single and batch updates: converts the DTO, loads the role by id and applies
     * the changes without saving.
     */
    private DynamicObject loadRoleForUpdate(TeamRoleDto teamRoleDto) {
        Map<String, Object> params = toMap(teamRoleDto);
        long roleId = toLong(params.get("id"));
        // An id of 0 is not queried and gets the same not-found error as an unknown id.
        DynamicObject role = roleId == 0L ? null : queryOne(roleId);
        if (role == null) {
            log.warn("RoleDomainService#updateTeamRole role not found, id {}", roleId);
            throw new KDBizException(ResManager.loadKDString("角色信息修改失败，角色不存在。", "RoleDomainService_4", "tsc-recru-business", new Object[0]));
        }
        String roleName = getRoleName(params);
        // The name changes only when roleName or name is non-blank, so a partial DTO keeps the old
        // name.
        if (HRStringUtils.isNotBlank(roleName)) {
            role.set("name", roleName);
        }
        setFields(role, params);
        role.set("modifier", RequestContext.get().getCurrUserId());
        role.set("modifytime", new Date());
        return role;
    }

    /**
     * 团队须存在，返回团队ID
     */
    private long checkTeam(String teamId) {
        // Non-numeric text throws inside toLong; a blank or 0 id, or an id with no team row,
        // throws here.
        long team = toLong(teamId);
        if (team == 0L || !teamHelper.isExists(team)) {
            log.warn("RoleDomainService#checkTeam team not found, id {}", teamId);
            throw new KDBizException(ResManager.loadKDString("团队不存在。", "RoleDomainService_5", "tsc-recru-business", new Object[0]));
        }
        return team;
    }

    /**
     * 驼峰键写入下划线字段，跳过保留键与空值；集合与对象按 JSON 文本保存
     */
    private void setFields(DynamicObject dynamicObject, Map<String, Object> params) {
        // Example: {teamId: "1", isLeader: true, tags: ["a"]} skips teamId as reserved, sets
        // is_leader to true and stores tags as the JSON text ["a"].
        params.forEach((k, v) -> {
            if (HRStringUtils.isBlank(k) || RESERVED_KEYS.contains(k) || HRStringUtils.isBlank(v)) {
                return;
            }
            // Maps and collections are stored as JSON text; every other value is passed to the
            // field as it is.
            Object value = v instanceof Map || v instanceof Collection ? JSON.toJSONString(v) : v;
            dynamicObject.set(HRStringUtils.camelToUnderline(k), value);
        });
    }

    /**
     * Falls back to name when roleName is blank and trims the result; it returns null only when
     * the chosen value is null.
     */
    private String getRoleName(Map<String, Object> params) {
        Object roleName = params.get("roleName");
        if (HRStringUtils.isBlank(roleName)) {
            roleName = params.get("name");
        }
        return roleName == null ? null : roleName.toString().trim();
    }

    /**
     * A null DTO gives an empty map, so callers read 0 for its id.
     */
    private Map<String, Object> toMap(Object dto) {
        JSONObject json = (JSONObject) JSON.toJSON(dto);
        return json == null ? new HashMap<String, Object>(0) : json;
    }

    /**
     * Converts an id from a Number, numeric text or null; e.g. " 42 " gives 42, null or blank text
     * gives 0, and 3.9 is truncated to 3.
     */
    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            // Non-numeric text is reported as a business error rather than a
            // NumberFormatException.
            throw new KDBizException(ResManager.loadKDString("ID格式不正确：%s", "RoleDomainService_6", "tsc-recru-business", new Object[]{text}));
        }
    }

    /**
     * Accepts a Boolean, the text "1" or "true" in any case; everything else, including null, is
     * false.
     */
    private static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /**
     * Substring match on the lowercased name, so "Team Leader" becomes "team leader", which
     * contains "leader", and "Project Manager" matches "manager".
     */
    private static boolean isLeaderRole(String roleName) {
        if (HRStringUtils.isBlank(roleName)) {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the server's default locale.
        String lower = roleName.toLowerCase(Locale.ROOT);
        for (String keyword : LEADER_ROLE_KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
