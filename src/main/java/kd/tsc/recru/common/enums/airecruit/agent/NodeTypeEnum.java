/*
 * Node types of the recruiting agent's task chain (nodetype of recru_agenttask); M is the summary
 * node.
 */
package kd.tsc.recru.common.enums.airecruit.agent;

/**
 * 智能体节点类型
 */
public enum NodeTypeEnum {
    M("M");

    private final String code;

    NodeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
