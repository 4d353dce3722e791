/** Stand-in for the platform's kd.bos.permission.model.UserParam: the fields of a user to add (and its id once added). */
package kd.bos.permission.model;

import java.util.Map;

public class UserParam {
    private Map<String, Object> dataMap;
    private long id;
    private boolean success;

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
