/*
 * Status of a team (team_status of recru_team). The stored code equals the constant's name, so
 * valueOf turns a stored code back into the constant.
 */
package kd.tsc.recru.common.enums.team;

/**
 * 团队状态
 */
public enum TeamStatusEnum {
    A("组建中"),
    B("运行中"),
    C("已解散");

    private final String name;

    TeamStatusEnum(String name) {
        this.name = name;
    }

    public String getCode() {
        return name();
    }

    public String getName() {
        return name;
    }
}
