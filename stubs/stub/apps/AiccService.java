package stub.apps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's ai/aicc AiccService (business services run on models), used here for
 * rerank. syncService(context, serviceNumber, json {query, documents[, top_n]}) scores each document by
 * word overlap with the query and answers {status: "success", result: JSON text {"results": [{index,
 * document, relevance_score}]}} best first (at most top_n), or {status: "fail", errMsg} when the service
 * number, query or documents are missing.
 */
public final class AiccService {
    private AiccService() {
    }

    public static Map<String, String> syncService(Map<String, ?> context, String serviceNumber, String paramsJson) {
        if (serviceNumber == null || serviceNumber.trim().isEmpty()) {
            return fail("The aicc service number is empty.");
        }
        JSONObject params = JSON.parseObject(paramsJson);
        String query = params == null ? null : params.getString("query");
        JSONArray documents = params == null ? null : params.getJSONArray("documents");
        if (query == null || documents == null) {
            return fail("Service " + serviceNumber + " needs a query and documents.");
        }
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < documents.size(); i++) {
            String document = documents.getString(i);
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("index", i);
            result.put("document", document);
            result.put("relevance_score", Words.similarity(query, document));
            results.add(result);
        }
        Collections.sort(results, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return ((BigDecimal) b.get("relevance_score")).compareTo((BigDecimal) a.get("relevance_score"));
            }
        });
        int topN = params.containsKey("top_n") ? params.getIntValue("top_n") : 0;
        if (topN > 0 && results.size() > topN) {
            results = new ArrayList<Map<String, Object>>(results.subList(0, topN));
        }
        JSONObject body = new JSONObject(true);
        body.put("results", results);
        Map<String, String> reply = new LinkedHashMap<String, String>();
        reply.put("status", "success");
        reply.put("result", body.toJSONString());
        return reply;
    }

    private static Map<String, String> fail(String errMsg) {
        Map<String, String> reply = new LinkedHashMap<String, String>();
        reply.put("status", "fail");
        reply.put("errMsg", errMsg);
        return reply;
    }
}
