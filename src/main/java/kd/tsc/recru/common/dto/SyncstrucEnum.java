/*
 * Whether a standard resume is in step with its structured resume (syncstruc), a "1"/"0" flag like
 * the other flags of these entities: yes for newly built rows, no when a stored row is repointed to
 * a newer resume.
 */
package kd.tsc.recru.common.dto;

public enum SyncstrucEnum {
    // 已同步
    YES("1"),
    // 未同步
    NO("0");

    private final String code;

    SyncstrucEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
