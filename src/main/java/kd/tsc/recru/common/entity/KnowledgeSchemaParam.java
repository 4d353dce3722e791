/*
 * The saveSchema request for one knowledge base: repository identity, vector model, the callback
 * services the platform calls, and the field list. fastjson turns the getters into JSON keys.
 */
package kd.tsc.recru.common.entity;

import java.util.List;
import java.util.Map;

/**
 * 知识库schema参数
 */
public class KnowledgeSchemaParam {
    /**
     * Primitive long, so an unset repository id is 0 and is still serialised.
     */
    private long repoId;
    private String repoName;
    private String repoNumber;
    private String repoType;
    private String vectorModel;
    /**
     * Primitive boolean that defaults to false; the getter isExternal yields the JSON key
     * external.
     */
    private boolean external;
    /**
     * Nested map of string pairs that is written to JSON as it stands; it stays null until set,
     * and fastjson by default leaves null values out, so an unset map is absent from the request.
     */
    private Map<String, Map<String, String>> mserviceCallBack;
    private List<KnowledgeSchemaField> fields;

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public String getRepoNumber() {
        return repoNumber;
    }

    public void setRepoNumber(String repoNumber) {
        this.repoNumber = repoNumber;
    }

    public String getRepoType() {
        return repoType;
    }

    public void setRepoType(String repoType) {
        this.repoType = repoType;
    }

    public String getVectorModel() {
        return vectorModel;
    }

    public void setVectorModel(String vectorModel) {
        this.vectorModel = vectorModel;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    /**
     * Returns the stored map itself, not a copy, so changes made through it alter this request.
     */
    public Map<String, Map<String, String>> getMserviceCallBack() {
        return mserviceCallBack;
    }

    public void setMserviceCallBack(Map<String, Map<String, String>> mserviceCallBack) {
        this.mserviceCallBack = mserviceCallBack;
    }

    /**
     * Returns the live list, so fields added through it are included when the request is
     * serialised.
     */
    public List<KnowledgeSchemaField> getFields() {
        return fields;
    }

    /**
     * Stores the caller's list reference; later changes to that list still change what gets sent.
     */
    public void setFields(List<KnowledgeSchemaField> fields) {
        this.fields = fields;
    }
}
