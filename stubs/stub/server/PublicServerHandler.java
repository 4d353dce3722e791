/**
 * Stand-in for the product's public server (base = recru_param serverDomain + pubServerRouter) that
 * InitConfigService calls with headers tenantDomainName and accessToken (an access token issued by
 * TokenHandler, else code 401):
 *  - POST {router}/api/v1/tenant/register {accountId, accountName, proxyUser, companyName, tenantDomainName,
 *    appId, appSecret}: keeps the tenant (key tenantDomainName + accountId, the secret is not kept),
 *    data true;
 *  - POST {router}/api/v1/tenant {accountId, tenantDomainName, status}: sets a registered tenant's status,
 *    data true (unknown tenant: code 404, data false); GET with the same query parameters reads it back;
 *  - GET {router}/api/v1/config/all: the config items the server holds (LocalServer.putConfig), data =
 *    [{key, value}]; "{httpBase}" / "{httpsBase}" in a value become this server's base URLs (so a request
 *    file can hand out e.g. sms_apiUrl = "{httpBase}" without knowing the port).
 * Envelope: {code (200 = ok), message, data}.
 */
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import stub.LocalServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PublicServerHandler implements HttpHandler {
    private static final Map<String, String> CONFIG = new LinkedHashMap<>();
    private static final Map<String, JSONObject> TENANTS = new ConcurrentHashMap<>();

    /** Adds (or replaces) config items the server hands out from config/all. */
    public static synchronized void putConfig(Map<String, ?> items) {
        for (Map.Entry<String, ?> e : items.entrySet()) {
            CONFIG.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
    }

    private static synchronized List<Map<String, Object>> configItems() {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map.Entry<String, String> e : CONFIG.entrySet()) {
            String v = e.getValue() == null ? null
                    : e.getValue().replace("{httpBase}", LocalServer.httpBase()).replace("{httpsBase}", LocalServer.httpsBase());
            items.add(Http.map("key", e.getKey(), "value", v));
        }
        return items;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (TokenHandler.accessToken(Http.header(ex, "accessToken")) == null || Http.header(ex, "tenantDomainName").isEmpty()) {
            reply(ex, 401, "accessToken is invalid or expired, or tenantDomainName is missing", null);
        } else if (path.endsWith("/api/v1/config/all")) {
            reply(ex, 200, "success", configItems());
        } else if (path.endsWith("/api/v1/tenant") && "GET".equalsIgnoreCase(ex.getRequestMethod())) {
            Map<String, String> q = Http.query(ex);
            JSONObject tenant = TENANTS.get(key(q.get("tenantDomainName"), q.get("accountId")));
            reply(ex, tenant == null ? 404 : 200, tenant == null ? "tenant not registered" : "success", tenant);
        } else {
            JSONObject body;
            try {
                body = JSON.parseObject(Http.text(ex));
            } catch (RuntimeException e) {
                body = null;
            }
            if (body == null || isEmpty(body.getString("accountId")) || isEmpty(body.getString("tenantDomainName"))) {
                reply(ex, 400, "accountId and tenantDomainName are required", false);
            } else if (path.endsWith("/api/v1/tenant/register")) {
                register(ex, body);
            } else {
                JSONObject tenant = TENANTS.get(key(body.getString("tenantDomainName"), body.getString("accountId")));
                if (tenant == null) {
                    reply(ex, 404, "tenant not registered", false);
                } else if (isEmpty(body.getString("status"))) {
                    reply(ex, 400, "status is required", false);
                } else {
                    tenant.put("status", body.getString("status"));
                    tenant.put("statusTime", System.currentTimeMillis());
                    reply(ex, 200, "success", true);
                }
            }
        }
    }

    private static void register(HttpExchange ex, JSONObject body) throws IOException {
        if (isEmpty(body.getString("appId")) || isEmpty(body.getString("appSecret"))) {
            reply(ex, 400, "appId and appSecret are required", false);
            return;
        }
        String key = key(body.getString("tenantDomainName"), body.getString("accountId"));
        JSONObject tenant = new JSONObject(true);
        for (String f : new String[]{"accountId", "accountName", "proxyUser", "companyName", "tenantDomainName", "appId"}) {
            tenant.put(f, body.getString(f));
        }
        JSONObject old = TENANTS.get(key);
        tenant.put("status", old == null ? null : old.getString("status"));
        tenant.put("registerTime", System.currentTimeMillis());
        TENANTS.put(key, tenant);
        reply(ex, 200, "success", true);
    }

    private static String key(String domain, String accountId) {
        return domain + "|" + accountId;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static void reply(HttpExchange ex, int code, String message, Object data) throws IOException {
        Http.json(ex, 200, Http.map("code", code, "message", message, "data", data));
    }
}
