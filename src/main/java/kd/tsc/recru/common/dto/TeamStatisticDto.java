/*
 * One row of the paged team list: the team's own fields, its role and member counts (left unset
 * when the team has none) and its leader as the role service reports it.
 */
package kd.tsc.recru.common.dto;

import java.util.Date;

/**
 * A mutable bean with the implicit no-arg constructor that holds only what callers set. No value
 * is derived here: roleCount and memberCount are not counted from anything, and each stays null
 * until a caller sets it.
 */
public class TeamStatisticDto {
    // 团队ID
    private String id;
    // 团队名称
    private String name;
    // 团队目标
    private String target;
    // 开始日期
    private Date startDate;
    // 结束日期
    private Date endDate;
    // 团队状态
    private String teamStatus;
    // 最小人数
    private Integer minSize;
    // 最大人数
    private Integer maxSize;
    // 创建时间
    private Date createTime;
    // 角色数
    private Integer roleCount;
    // 成员数
    private Integer memberCount;
    // 负责人
    private Object leader;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Date is mutable and is returned by reference. Changing the returned object changes this
     * row's start date too.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getTeamStatus() {
        return teamStatus;
    }

    public void setTeamStatus(String teamStatus) {
        this.teamStatus = teamStatus;
    }

    /**
     * The size bounds are Integer, so null means no value was set. Nothing here checks that
     * minSize is at most maxSize or that memberCount lies between them.
     */
    public Integer getMinSize() {
        return minSize;
    }

    public void setMinSize(Integer minSize) {
        this.minSize = minSize;
    }

    public Integer getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(Integer maxSize) {
        this.maxSize = maxSize;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Null here differs from zero: a caller that leaves the count unset produces null, not 0, when
     * the row is serialised.
     */
    public Integer getRoleCount() {
        return roleCount;
    }

    public void setRoleCount(Integer roleCount) {
        this.roleCount = roleCount;
    }

    public Integer getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(Integer memberCount) {
        this.memberCount = memberCount;
    }

    /**
     * leader is typed Object, so it can hold any shape the caller puts in. A JSON writer outputs
     * that structure as it is, and a reader must check the runtime type before it casts.
     */
    public Object getLeader() {
        return leader;
    }

    public void setLeader(Object leader) {
        this.leader = leader;
    }
}
