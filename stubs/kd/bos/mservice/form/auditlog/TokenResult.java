/** Stand-in for the platform's kd.bos.mservice.form.auditlog.TokenResult: the reply of /api/getAppToken.do, {"data": {"app_token": ...}}. */
package kd.bos.mservice.form.auditlog;

public class TokenResult {
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private String app_token;

        public String getApp_token() {
            return app_token;
        }

        public void setApp_token(String appToken) {
            this.app_token = appToken;
        }
    }
}
