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

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the platform's ai/gai GaiSKService (custom knowledge bases). saveSchema(json of the
 * schema: repoId, repoName, repoNumber, vectorModel, fields [{fieldKey, vectorIndexEnable,
 * fullIndexEnable}]) keeps the schema and answers its number (a new one, or the one already kept for the
 * same repoId). vectorSearch(json {query, repoSchemaNumber, similarity, topK}) ranks the schema's kept
 * rows (added by GaiSKDataService) by word overlap of the query with the row's indexed fields (those
 * flagged vectorIndexEnable or fullIndexEnable; all fields but "id" when none is), keeps those whose score
 * is at least similarity, at most topK of them (topK <= 0: no limit), and answers JSON text [{score, data: {fieldKey: value}}].
 * An unknown schema throws.
 */
public final class GaiSKService {
    private static final Map<String, Schema> SCHEMAS = new LinkedHashMap<String, Schema>();
    private static int counter;

    private GaiSKService() {
    }

    static synchronized void clear() {
        SCHEMAS.clear();
        counter = 0;
    }

    public static synchronized String saveSchema(String schemaJson) {
        JSONObject param = JSON.parseObject(schemaJson);
        JSONArray fields = param == null ? null : param.getJSONArray("fields");
        if (fields == null || fields.isEmpty()) {
            throw new KDBizException("A knowledge schema needs at least one field.");
        }
        long repoId = param.getLongValue("repoId");
        Schema schema = null;
        for (Schema kept : SCHEMAS.values()) {
            if (repoId != 0 && kept.repoId == repoId) {
                schema = kept;
            }
        }
        if (schema == null) {
            schema = new Schema();
            schema.number = String.format("SK%06d", ++counter);
            schema.repoId = repoId;
            SCHEMAS.put(schema.number, schema);
        }
        schema.repoNumber = param.getString("repoNumber");
        schema.repoName = param.getString("repoName");
        schema.indexed.clear();
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if (field.getBooleanValue("vectorIndexEnable") || field.getBooleanValue("fullIndexEnable")) {
                schema.indexed.add(field.getString("fieldKey"));
            }
        }
        GaiRagService.use(param.getString("vectorModel"));
        return schema.number;
    }

    public static String vectorSearch(String searchJson) {
        JSONObject param = JSON.parseObject(searchJson);
        Schema schema = schema(param == null ? null : param.getString("repoSchemaNumber"));
        String query = param.getString("query");
        BigDecimal min = param.getBigDecimal("similarity");
        int topK = param.containsKey("topK") ? param.getIntValue("topK") : Integer.MAX_VALUE;
        List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
        synchronized (schema) {
            for (Map<String, Object> row : schema.rows.values()) {
                BigDecimal score = Words.similarity(query, schema.text(row));
                if (min != null && score.compareTo(min) < 0) {
                    continue;
                }
                Map<String, Object> hit = new LinkedHashMap<String, Object>();
                hit.put("score", score);
                hit.put("data", new LinkedHashMap<String, Object>(row));
                hits.add(hit);
            }
        }
        Collections.sort(hits, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return ((BigDecimal) b.get("score")).compareTo((BigDecimal) a.get("score"));
            }
        });
        if (topK > 0 && hits.size() > topK) {
            hits = new ArrayList<Map<String, Object>>(hits.subList(0, topK));
        }
        return JSON.toJSONString(hits);
    }

    /** The kept schema with this number; throws when there is none. */
    static synchronized Schema schema(String number) {
        Schema schema = number == null ? null : SCHEMAS.get(number);
        if (schema == null) {
            throw new KDBizException("No knowledge schema " + number + ".");
        }
        return schema;
    }

    /** A kept schema and its rows (row id as text -> fieldKey -> value). */
    static final class Schema {
        String number;
        long repoId;
        String repoNumber;
        String repoName;
        final List<String> indexed = new ArrayList<String>();
        final Map<String, Map<String, Object>> rows = new LinkedHashMap<String, Map<String, Object>>();

        /** The row's indexed text: its indexed fields, or every field but "id" when none is indexed. */
        String text(Map<String, Object> row) {
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, Object> e : row.entrySet()) {
                boolean use = indexed.isEmpty() ? !"id".equals(e.getKey()) : indexed.contains(e.getKey());
                if (use && e.getValue() != null) {
                    text.append(e.getValue()).append(' ');
                }
            }
            return text.toString();
        }
    }
}
