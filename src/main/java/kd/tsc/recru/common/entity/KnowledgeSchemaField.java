/*
 * One field of a knowledge-base schema as sent to the AI platform's saveSchema service; fastjson
 * turns the getters into the request's JSON keys.
 */
package kd.tsc.recru.common.entity;

/**
 * 知识库字段定义
 */
public class KnowledgeSchemaField {
    /**
     * Primitive long, so an id that is never set reads as 0 rather than null, and fastjson still
     * writes it into the request as 0.
     */
    private long fieldId;
    private String fieldKey;
    private String fieldName;
    private String fieldType;
    /**
     * Both index flags are primitive and start as false; the request carries false for each one
     * unless its setter is called with true.
     */
    private boolean vectorIndexEnable;
    private boolean fullIndexEnable;

    public long getFieldId() {
        return fieldId;
    }

    public void setFieldId(long fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * fastjson drops the is prefix from boolean getters, so this getter produces the JSON key
     * vectorIndexEnable; renaming the method would rename the key in the request.
     */
    public boolean isVectorIndexEnable() {
        return vectorIndexEnable;
    }

    public void setVectorIndexEnable(boolean vectorIndexEnable) {
        this.vectorIndexEnable = vectorIndexEnable;
    }

    /**
     * Gives the JSON key fullIndexEnable in the same way; the two flags are set independently of
     * each other.
     */
    public boolean isFullIndexEnable() {
        return fullIndexEnable;
    }

    public void setFullIndexEnable(boolean fullIndexEnable) {
        this.fullIndexEnable = fullIndexEnable;
    }
}
