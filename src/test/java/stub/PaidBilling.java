package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stub.server.Http;
import stub.server.RightsHandler;
import stub.server.TokenHandler;

/**
 * Test-only helper: sets the billing stand-in (the public server's rights endpoints) to paid, which the
 * runner never does. {@link #pay(int)} replaces the handlers of {router}/api/v1/right/queryDetail and
 * {router}/api/v1/right/report with paid ones: each sku/module pair starts with the given quota, a query
 * answers what is left, a report deducts its count (refused when more than is left) and a negative count
 * gives units back. {@link #unpaid()} puts the unpaid handlers back. Replies have the envelope SkuRightService
 * reads: {code, status ("1" ok, "0" refused), message, data}; an invalid accessToken is refused as unpaid does.
 */
public final class PaidBilling {
    private static final String QUERY = LocalServer.PUB_ROUTER + "/api/v1/right/queryDetail";
    private static final String REPORT = LocalServer.PUB_ROUTER + "/api/v1/right/report";
    private static final Map<String, Integer> USED = new ConcurrentHashMap<>();
    private static volatile int total;

    private PaidBilling() {
    }

    /** Paid from now on: every sku/module pair has quota units, none used yet. */
    public static void pay(int quota) {
        total = quota;
        USED.clear();
        LocalServer.start();
        LocalServer.route(QUERY, PaidBilling::handle);
        LocalServer.route(REPORT, PaidBilling::handle);
    }

    /** Back to the stand-in's own unpaid answers. */
    public static void unpaid() {
        RightsHandler unpaid = new RightsHandler();
        LocalServer.route(QUERY, unpaid);
        LocalServer.route(REPORT, unpaid);
        USED.clear();
    }

    /** Units deducted so far for the sku/module pair. */
    public static int used(String skuCode, String moduleCode) {
        Integer used = USED.get(skuCode + "/" + moduleCode);
        return used == null ? 0 : used;
    }

    private static void handle(HttpExchange ex) throws IOException {
        JSONObject body = JSON.parseObject(Http.text(ex));
        if (TokenHandler.accessToken(Http.header(ex, "accessToken")) == null) {
            reply(ex, 401, "0", "accessToken is invalid or expired", null);
            return;
        }
        String sku = body == null ? null : body.getString("skuCode");
        String module = body == null ? null : body.getString("moduleCode");
        if (sku == null || sku.trim().isEmpty() || module == null || module.trim().isEmpty()) {
            reply(ex, 400, "0", "skuCode and moduleCode are required", null);
            return;
        }
        String key = sku + "/" + module;
        synchronized (USED) {
            int used = used(sku, module);
            if (ex.getRequestURI().getPath().endsWith("/queryDetail")) {
                reply(ex, 200, "1", "success", Http.map("skuCode", sku, "moduleCode", module,
                        "total", total, "used", used, "left", total - used));
                return;
            }
            int count = body.getIntValue("count");
            if (count > total - used) {
                reply(ex, 402, "0", "no quota left, deduction refused", null);
                return;
            }
            USED.put(key, Math.max(0, used + count));
            reply(ex, 200, "1", "success", Http.map("requestId", body.getString("requestId"), "count", count,
                    "left", total - used(sku, module)));
        }
    }

    private static void reply(HttpExchange ex, int code, String status, String message, Object data) throws IOException {
        Http.json(ex, 200, Http.map("code", code, "status", status, "message", message, "data", data));
    }
}
