/**
 * Stand-in for the public server's rights (billing) endpoints that SkuRightService posts to, with headers
 * tenantDomainName and accessToken (an access token issued by TokenHandler). Nothing is bought here, so
 * both answer unpaid:
 *  - {router}/api/v1/right/queryDetail {sn, skuCode, moduleCode, ...}: status "1", data {skuCode,
 *    moduleCode, total 0, used 0, left 0} (no quota left);
 *  - {router}/api/v1/right/report {skuCode, moduleCode, count, requestId, ...}: every deduction (and so
 *    every rollback of one) refused: status "0", a message, data null.
 * Envelope: {code, status, message, data}; callers merge it into their result and read status and data.left.
 */
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class RightsHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        JSONObject body;
        try {
            body = JSON.parseObject(Http.text(ex));
        } catch (RuntimeException e) {
            body = null;
        }
        if (TokenHandler.accessToken(Http.header(ex, "accessToken")) == null) {
            reply(ex, 401, "0", "accessToken is invalid or expired", null);
        } else if (body == null || isEmpty(body.getString("skuCode")) || isEmpty(body.getString("moduleCode"))) {
            reply(ex, 400, "0", "skuCode and moduleCode are required", null);
        } else if (ex.getRequestURI().getPath().endsWith("/api/v1/right/queryDetail")) {
            reply(ex, 200, "1", "success", Http.map("skuCode", body.getString("skuCode"),
                    "moduleCode", body.getString("moduleCode"), "total", 0, "used", 0, "left", 0));
        } else if (body.getIntValue("count") < 0) {
            reply(ex, 404, "0", "no deduction to roll back: the right has not been purchased", null);
        } else {
            reply(ex, 402, "0", "no quota left: the right has not been purchased, deduction refused", null);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static void reply(HttpExchange ex, int code, String status, String message, Object data) throws IOException {
        Http.json(ex, 200, Http.map("code", code, "status", status, "message", message, "data", data));
    }
}
