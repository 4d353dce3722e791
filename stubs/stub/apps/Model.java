package stub.apps;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import stub.Replies;

/**
 * Stand-in support shared by the model stand-ins (prompt, process, chat): which reply key a call uses
 * (the record's number, else its id as text) and the reply shape of the gai services
 * ({status, errCode, errMsg, data}).
 */
final class Model {
    static final String NO_REPLY = "ai.gai.noreply";

    private Model() {
    }

    /** The number of the gai record (gai_prompt, gai_process, ...) with this id, or null when there is none. */
    static String numberOf(String entity, Object id) {
        if (id == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id,number",
                new QFilter[]{new QFilter("id", "=", id)});
        if (row == null) {
            return null;
        }
        String number = row.getString("number");
        return number == null || number.trim().isEmpty() ? null : number;
    }

    /** The reply key for a record: its number when a reply is set for it, else its id as text, else null. */
    static String key(String number, Object id) {
        if (Replies.has(number)) {
            return number;
        }
        String idKey = id == null ? null : String.valueOf(id);
        return Replies.has(idKey) ? idKey : null;
    }

    /** The call's parameters plus "input", for Replies.fill. */
    static Map<String, Object> params(String input, Map<?, ?> param) {
        Map<String, Object> all = new LinkedHashMap<String, Object>();
        if (param != null) {
            for (Map.Entry<?, ?> e : param.entrySet()) {
                all.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        all.put("input", input == null ? "" : input);
        return all;
    }

    static Map<String, Object> ok(Object data) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("status", Boolean.TRUE);
        reply.put("errCode", "0");
        reply.put("errMsg", "");
        reply.put("data", data);
        return reply;
    }

    static Map<String, Object> fail(String errCode, String errMsg) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("status", Boolean.FALSE);
        reply.put("errCode", errCode);
        reply.put("errMsg", errMsg);
        reply.put("data", null);
        return reply;
    }

    /** The failure for a record that has no configured reply. */
    static Map<String, Object> noReply(String entity, String number, Object id) {
        if (number == null) {
            return fail(NO_REPLY, "No " + entity + " record has id " + id + ", and no model reply is configured for "
                    + id + ".");
        }
        return fail(NO_REPLY, "No model reply is configured for " + entity + " " + number + " (id " + id + ").");
    }
}
