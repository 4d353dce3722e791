/** Stand-in for the platform's kd.bos.mservice.form.auditlog.LoginResult: the reply of /api/login.do, {"data": {"access_token": ...}}. */
package kd.bos.mservice.form.auditlog;

public class LoginResult {
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private String access_token;

        public String getAccess_token() {
            return access_token;
        }

        public void setAccess_token(String accessToken) {
            this.access_token = accessToken;
        }
    }
}
