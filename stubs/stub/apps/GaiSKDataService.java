package stub.apps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the platform's ai/gai GaiSKDataService (rows of a custom knowledge base).
 * batchAddKnowledge(json {schemaNumber, fieldKeys, data: [[value per field key]]}) keeps each row in the
 * schema saved by GaiSKService, under its "id" value (a row with a kept id replaces it; a row without an
 * id gets a new one); batchDeleteKnowledge(json {schemaNumber, knoDataIds}) removes rows by id. Both
 * answer {status, errCode, errMsg, data: {count}}; an unknown schema or a row whose length differs from
 * fieldKeys throws.
 */
public final class GaiSKDataService {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private GaiSKDataService() {
    }

    public static Map<String, Object> batchAddKnowledge(String json) {
        JSONObject param = JSON.parseObject(json);
        GaiSKService.Schema schema = GaiSKService.schema(param == null ? null : param.getString("schemaNumber"));
        JSONArray keys = param.getJSONArray("fieldKeys");
        JSONArray data = param.getJSONArray("data");
        if (keys == null || keys.isEmpty()) {
            throw new KDBizException("fieldKeys is empty.");
        }
        int count = 0;
        synchronized (schema) {
            for (int i = 0; data != null && i < data.size(); i++) {
                JSONArray values = data.getJSONArray(i);
                if (values == null || values.size() != keys.size()) {
                    throw new KDBizException("Row " + i + " has " + (values == null ? 0 : values.size())
                            + " values for " + keys.size() + " field keys.");
                }
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                for (int k = 0; k < keys.size(); k++) {
                    row.put(keys.getString(k), values.get(k));
                }
                Object id = row.get("id");
                String rowId = id == null ? "kd" + NEXT_ID.getAndIncrement() : String.valueOf(id);
                schema.rows.put(rowId, row);
                count++;
            }
        }
        return counted(count);
    }

    public static Map<String, Object> batchDeleteKnowledge(String json) {
        JSONObject param = JSON.parseObject(json);
        GaiSKService.Schema schema = GaiSKService.schema(param == null ? null : param.getString("schemaNumber"));
        JSONArray ids = param.getJSONArray("knoDataIds");
        int count = 0;
        synchronized (schema) {
            for (int i = 0; ids != null && i < ids.size(); i++) {
                if (schema.rows.remove(String.valueOf(ids.get(i))) != null) {
                    count++;
                }
            }
        }
        return counted(count);
    }

    private static Map<String, Object> counted(int count) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("count", count);
        return Model.ok(data);
    }
}
