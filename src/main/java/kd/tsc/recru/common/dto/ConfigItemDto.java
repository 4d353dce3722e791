/*
 * One configuration item of the public server's config list (JSON keys key, value).
 */
package kd.tsc.recru.common.dto;

public class ConfigItemDto {
    // 配置项编码
    private String key;
    // 配置项值
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
