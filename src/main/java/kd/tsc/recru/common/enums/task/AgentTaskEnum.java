/*
 * Well-known task nodes of the recruiting agent, by their recru_agenttask number.
 */
package kd.tsc.recru.common.enums.task;

/**
 * 智能体任务节点
 */
public enum AgentTaskEnum {
    /** 人岗匹配节点 */
    RECRU_PJ_MATCH("RECRU_PJ_MATCH");

    private final String number;

    AgentTaskEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
