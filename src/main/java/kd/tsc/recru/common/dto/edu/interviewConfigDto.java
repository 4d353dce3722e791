/*
 * One setting of a mock interview: the id of the config type (difficulty, round, style) and the id
 * of the chosen value, which may be null.
 */
package kd.tsc.recru.common.dto.edu;

public class interviewConfigDto {
    // 配置类型ID
    private Long configTypeId;
    // 配置值ID
    private Long configId;

    public Long getConfigTypeId() {
        return configTypeId;
    }

    public void setConfigTypeId(Long configTypeId) {
        this.configTypeId = configTypeId;
    }

    public Long getConfigId() {
        return configId;
    }

    public void setConfigId(Long configId) {
        this.configId = configId;
    }
}
