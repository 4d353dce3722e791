/*
 * Reply of the resume upload API (ResumeApp.uploadTextResume): a status code (200 success, 1001
 * business error, 500 other error), a success flag, the server time in milliseconds, the result
 * data (a ResumeResultData with the resume id and the echoed input) and an error message.
 */
package kd.tsc.recru.business.application.resume.bean;

import java.io.Serializable;

/**
 * 简历接口返回对象
 */
public class ResumeResponseVo implements Serializable {

    private static final long serialVersionUID = -3287795370640571236L;

    /** 状态码 */
    private int code;
    /** 是否成功 */
    private boolean success;
    /** 时间戳 */
    private long timeStamp;
    /** 返回数据 */
    private Object data;
    /** 错误信息 */
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
