/*
 * One role of a team as the caller sends it. Serialised with fastjson into the role maps that the
 * role service saves, so the property names are the map keys (id, teamId, roleName,
 * responsibility).
 */
package kd.tsc.recru.common.dto;

public class TeamRoleDto {
    // 角色ID
    private String id;
    // 团队ID
    private String teamId;
    // 角色名称
    private String roleName;
    // 角色职责
    private String responsibility;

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

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getResponsibility() {
        return responsibility;
    }

    public void setResponsibility(String responsibility) {
        this.responsibility = responsibility;
    }
}
