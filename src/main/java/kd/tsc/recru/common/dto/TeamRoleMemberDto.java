/*
 * One member of a team role as the caller sends it (id, teamId, teamRoleId, name); only handed on
 * to the role service.
 */
package kd.tsc.recru.common.dto;

public class TeamRoleMemberDto {
    // 成员ID
    private String id;
    // 团队ID
    private String teamId;
    // 团队角色ID
    private String teamRoleId;
    // 成员名称
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getTeamRoleId() {
        return teamRoleId;
    }

    public void setTeamRoleId(String teamRoleId) {
        this.teamRoleId = teamRoleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
