/**
 * Stand-in for the platform's own sign-in endpoints under UrlService.getDomainContextUrl() that
 * InitConfigUtils posts JSON to: /api/getAppToken.do ({appId, appSecret, tenantid, accountId}) issues a
 * random app token for the app's credentials; /api/login.do ({apptoken, appSecuret, user, usertype,
 * tenantid, accountId}) exchanges a live app token, with the same secret, tenant and account, for a random
 * access token of that user. Tokens live two hours. Replies: {status, errorCode, message,
 * data:{app_token | access_token, expire_time}} as TokenResult / LoginResult are read; a refusal has
 * status false and data null. The public server accepts only access tokens issued here.
 */
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TokenHandler implements HttpHandler {
    private static final long LIFETIME_MILLIS = 2L * 60 * 60 * 1000;
    /** app token -> the getAppToken request (plus "expire"). */
    private static final Map<String, JSONObject> APP_TOKENS = new ConcurrentHashMap<>();
    /** access token -> {user, tenantid, accountId, expire}. */
    private static final Map<String, JSONObject> ACCESS_TOKENS = new ConcurrentHashMap<>();

    private final boolean login;

    /** @param login true for /api/login.do, false for /api/getAppToken.do */
    public TokenHandler(boolean login) {
        this.login = login;
    }

    /** The sign-in behind a live access token, or null. */
    public static JSONObject accessToken(String token) {
        JSONObject t = token == null ? null : ACCESS_TOKENS.get(token);
        return t != null && t.getLongValue("expire") > System.currentTimeMillis() ? t : null;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        JSONObject req;
        try {
            req = JSON.parseObject(Http.text(ex));
        } catch (RuntimeException e) {
            req = null;
        }
        if (req == null) {
            refuse(ex, "400", "request body must be JSON");
        } else if (login) {
            login(ex, req);
        } else if (isEmpty(req.getString("appId")) || isEmpty(req.getString("appSecret"))
                || isEmpty(req.getString("tenantid")) || isEmpty(req.getString("accountId"))) {
            refuse(ex, "401", "appId, appSecret, tenantid and accountId are required");
        } else {
            String token = newToken();
            long expire = System.currentTimeMillis() + LIFETIME_MILLIS;
            req.put("expire", expire);
            APP_TOKENS.put(token, req);
            Http.json(ex, 200, Http.map("status", true, "errorCode", "0", "message", "",
                    "data", Http.map("app_token", token, "expire_time", expire)));
        }
    }

    private void login(HttpExchange ex, JSONObject req) throws IOException {
        JSONObject app = APP_TOKENS.get(String.valueOf(req.getString("apptoken")));
        if (app == null || app.getLongValue("expire") <= System.currentTimeMillis()) {
            refuse(ex, "401", "apptoken is invalid or expired");
        } else if (!app.getString("appSecret").equals(req.getString("appSecuret"))
                || !app.getString("tenantid").equals(req.getString("tenantid"))
                || !app.getString("accountId").equals(req.getString("accountId"))) {
            refuse(ex, "401", "appSecuret, tenantid or accountId does not match the apptoken");
        } else if (isEmpty(req.getString("user"))) {
            refuse(ex, "401", "user is required");
        } else {
            String token = newToken();
            long expire = System.currentTimeMillis() + LIFETIME_MILLIS;
            JSONObject t = new JSONObject();
            t.put("user", req.getString("user"));
            t.put("usertype", req.getString("usertype"));
            t.put("appId", app.getString("appId"));
            t.put("tenantid", app.getString("tenantid"));
            t.put("accountId", app.getString("accountId"));
            t.put("expire", expire);
            ACCESS_TOKENS.put(token, t);
            Http.json(ex, 200, Http.map("status", true, "errorCode", "0", "message", "",
                    "data", Http.map("access_token", token, "expire_time", expire)));
        }
    }

    private static void refuse(HttpExchange ex, String code, String message) throws IOException {
        Http.json(ex, 200, Http.map("status", false, "errorCode", code, "message", message, "data", null));
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
