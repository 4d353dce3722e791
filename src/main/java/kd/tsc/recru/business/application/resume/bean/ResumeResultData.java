/*
 * Serializable result that pairs an optional resume id with an untyped payload, so one call can
 * return both; the no-argument constructor leaves both fields null.
 */
package kd.tsc.recru.business.application.resume.bean;

import java.io.Serializable;

/**
 * 简历返回结果对象
 */
public class ResumeResultData implements Serializable {
    private static final long serialVersionUID = 4952474054216882216L;
    //返回简历ID
    private Long resumeId;

    //多参数对象
    private Object paramObj;

    public ResumeResultData() {
    }

    /**
     * Leaves resumeId null, for results that carry only the payload.
     */
    public ResumeResultData(Object paramObj) {
        this.paramObj = paramObj;
    }

    public ResumeResultData(Long resumeId, Object paramObj) {
        this.resumeId = resumeId;
        this.paramObj = paramObj;
    }

    public Long getResumeId() {
        return resumeId;
    }

    public void setResumeId(Long resumeId) {
        this.resumeId = resumeId;
    }

    public Object getParamObj() {
        return paramObj;
    }

    public void setParamObj(Object paramObj) {
        this.paramObj = paramObj;
    }
}
