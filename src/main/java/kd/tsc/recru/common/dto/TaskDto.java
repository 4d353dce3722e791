/*
 * One step of the recruiting chat workflow as returned to the front end (serialised by fastjson):
 * the node and its type, the assistant and skill of an AI node, the node's content and thinking
 * text, and what the node type adds: AI parameters, the channel cards of a script node, the
 * position search text, or the end flag. An empty TaskDto means the flow is over.
 */
package kd.tsc.recru.common.dto;

import java.util.List;
import java.util.Map;

public class TaskDto {
    // 节点ID
    private Long nodeId;
    // 节点类型：1 AI节点，2 脚本节点，3 固定节点
    private String type;
    // 节点名称
    private String nodeName;
    // 助手ID
    private String assistantId;
    // 助手编码
    private String assistantNumber;
    // 技能ID
    private String skillId;
    // 技能类型
    private String skillType;
    // 节点内容
    private String content;
    // 思考内容
    private String think;
    // AI节点参数
    private Map<String, Object> params;
    // 职位搜索文本
    private String positionName;
    // 待执行渠道
    private List<Map<String, Object>> channelList;
    // 流程结束标记，"1" 结束
    private String end;

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(String assistantId) {
        this.assistantId = assistantId;
    }

    public String getAssistantNumber() {
        return assistantNumber;
    }

    public void setAssistantNumber(String assistantNumber) {
        this.assistantNumber = assistantNumber;
    }

    public String getSkillId() {
        return skillId;
    }

    public void setSkillId(String skillId) {
        this.skillId = skillId;
    }

    public String getSkillType() {
        return skillType;
    }

    public void setSkillType(String skillType) {
        this.skillType = skillType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getThink() {
        return think;
    }

    public void setThink(String think) {
        this.think = think;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public List<Map<String, Object>> getChannelList() {
        return channelList;
    }

    public void setChannelList(List<Map<String, Object>> channelList) {
        this.channelList = channelList;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    /**
     * Builds a TaskDto from a node row; values not given stay null.
     */
    public static class Builder {
        private final TaskDto dto = new TaskDto();

        public static Builder builder() {
            return new Builder();
        }

        public Builder nodeId(long nodeId) {
            dto.nodeId = nodeId;
            return this;
        }

        public Builder type(String type) {
            dto.type = type;
            return this;
        }

        public Builder nodeName(String nodeName) {
            dto.nodeName = nodeName;
            return this;
        }

        public Builder assistantId(String assistantId) {
            dto.assistantId = assistantId;
            return this;
        }

        public Builder assistantNumber(String assistantNumber) {
            dto.assistantNumber = assistantNumber;
            return this;
        }

        public Builder skillId(String skillId) {
            dto.skillId = skillId;
            return this;
        }

        public Builder skillType(String skillType) {
            dto.skillType = skillType;
            return this;
        }

        public Builder content(String content) {
            dto.content = content;
            return this;
        }

        public Builder think(String think) {
            dto.think = think;
            return this;
        }

        public TaskDto build() {
            return dto;
        }
    }
}
