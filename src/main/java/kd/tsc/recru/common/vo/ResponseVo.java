/*
 * Reply envelope of the resume detail service: code, success flag, time stamp, payload and error
 * message.
 */
package kd.tsc.recru.common.vo;

/**
 * 接口返回对象
 */
public class ResponseVo {
    /**
     * Code is a primitive int, so an unset code reads as 0.
     */
    private int code;
    /**
     * Defaults to false, so a newly created envelope reads as a failure until setSuccess(true) is
     * called.
     */
    private boolean success;
    /**
     * Primitive long that is 0 unless set; nothing here fills in the current time.
     */
    private long timeStamp;
    /**
     * Declared as Object, so any payload type can be placed here and is serialised according to
     * its runtime type.
     */
    private Object data;
    private String errorMsg;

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

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
