package stub.apps;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's isc/iscb IscMetaSchemaService (integration service calls), here the HR
 * archive system reached through its "...:processService" facade. callService(connection, facade,
 * {serviceName, param}, options) answers from the person records of the store entity "hr_person"
 * (given in the request's data): fields name, number, openid (the person's sign-in open id), gender,
 * department, position, phone, email, joindate, viewers (open ids of the users allowed to see the
 * archive, separated by commas or spaces, blank = everyone; a user's open id is RequestContext's
 * getUserOpenId(), here the user id as text), and one field per card detail type (e.g. talentLabel; JSON
 * text is answered parsed). The viewer is param.userOpenId. Services and replies:
 * - TalentSearchDataQuery {data: {personName, limit, page}}: {data: {total, personlist: [{openId, name,
 *   number, department, position}]}}, persons whose name contains personName, one page.
 * - getPersonIdByXTId {openId}: {personId, permission: "y" | "n"}.
 * - getPersonBaseInfoService {personId}: {data: base fields} (data null and errMsg when not found or not
 *   allowed).
 * - getPersonCardInfoDetailService {personId, type}: {data: the person's field named type}.
 * - getPersonCardInfoService {personId}: {data: {result, data: {personId, name, havePermission}}}.
 * - another service: {result: "fail", errMsg, data: null}.
 * A blank connection number or another facade throws, as an integration call without a connection does.
 */
public final class IscMetaSchemaService {
    static final String PERSON = "hr_person";
    private static final String BASE_FIELDS = "id,name,number,openid,gender,department,position,phone,email,joindate,viewers";

    private IscMetaSchemaService() {
    }

    public static Object callService(String connectionNumber, String facade, Map<String, ?> request, Object options) {
        if (connectionNumber == null || connectionNumber.trim().isEmpty()) {
            throw new KDBizException("No integration connection number is given (setting integration_shr_number).");
        }
        if (facade == null || !facade.endsWith(":processService")) {
            throw new KDBizException("Integration connection " + connectionNumber + " has no service " + facade + ".");
        }
        String serviceName = request == null ? null : str(request.get("serviceName"));
        Map<?, ?> param = request != null && request.get("param") instanceof Map ? (Map<?, ?>) request.get("param")
                : new LinkedHashMap<String, Object>();
        String viewer = str(param.get("userOpenId"));
        if ("TalentSearchDataQuery".equals(serviceName)) {
            return talentSearch(param.get("data") instanceof Map ? (Map<?, ?>) param.get("data") : param);
        } else if ("getPersonIdByXTId".equals(serviceName)) {
            return personIdByOpenId(str(param.get("openId")), viewer);
        } else if ("getPersonBaseInfoService".equals(serviceName)) {
            return baseInfo(str(param.get("personId")), viewer);
        } else if ("getPersonCardInfoDetailService".equals(serviceName)) {
            return detail(str(param.get("personId")), str(param.get("type")), viewer);
        } else if ("getPersonCardInfoService".equals(serviceName)) {
            return cardInfo(str(param.get("personId")), viewer);
        }
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("result", "fail");
        reply.put("errMsg", "The HR archive has no service " + serviceName + ".");
        reply.put("data", null);
        return reply;
    }

    private static Map<String, Object> talentSearch(Map<?, ?> data) {
        String name = str(data.get("personName"));
        int limit = intOf(data.get("limit"), 10);
        int page = Math.max(1, intOf(data.get("page"), 1));
        QFilter[] filters = name == null || name.trim().isEmpty() ? null
                : new QFilter[]{new QFilter("name", "like", "%" + name.trim() + "%")};
        List<DynamicObject> persons = new ArrayList<DynamicObject>(QueryServiceHelper.query(PERSON, BASE_FIELDS, filters));
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        int from = limit > 0 ? (page - 1) * limit : 0;
        int to = limit > 0 ? Math.min(persons.size(), from + limit) : persons.size();
        for (int i = from; i < to; i++) {
            DynamicObject p = persons.get(i);
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("openId", p.getString("openid"));
            item.put("name", p.getString("name"));
            item.put("number", p.getString("number"));
            item.put("department", p.getString("department"));
            item.put("position", p.getString("position"));
            list.add(item);
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("total", persons.size());
        result.put("personlist", list);
        return data(result, null);
    }

    private static Map<String, Object> personIdByOpenId(String openId, String viewer) {
        DynamicObject p = openId == null ? null : QueryServiceHelper.queryOne(PERSON, BASE_FIELDS,
                new QFilter[]{new QFilter("openid", "=", openId)});
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("personId", p == null ? null : String.valueOf(p.getLong("id")));
        reply.put("permission", p != null && allowed(p, viewer) ? "y" : "n");
        if (p == null) {
            reply.put("errMsg", "No person has open id " + openId + ".");
        }
        return reply;
    }

    private static Map<String, Object> baseInfo(String personId, String viewer) {
        DynamicObject p = person(personId, BASE_FIELDS);
        String refusal = refusal(p, personId, viewer);
        if (refusal != null) {
            return data(null, refusal);
        }
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("personId", String.valueOf(p.getLong("id")));
        for (String field : new String[]{"name", "number", "gender", "department", "position", "phone", "email",
                "joindate"}) {
            info.put(field, p.get(field));
        }
        return data(info, null);
    }

    private static Map<String, Object> detail(String personId, String type, String viewer) {
        if (type == null || !type.matches("[A-Za-z0-9_]+")) {
            return data(null, "The card detail type " + type + " is not a field name.");
        }
        DynamicObject p = person(personId, "id,viewers," + type);
        String refusal = refusal(p, personId, viewer);
        if (refusal != null) {
            return data(null, refusal);
        }
        Object value = p.get(type);
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    value = JSON.parse(text);
                } catch (RuntimeException e) {
                    // plain text that only looks like JSON: answered as it is
                }
            }
        }
        return data(value, null);
    }

    private static Map<String, Object> cardInfo(String personId, String viewer) {
        DynamicObject p = person(personId, BASE_FIELDS);
        Map<String, Object> card = new LinkedHashMap<String, Object>();
        if (p == null) {
            card.put("result", "fail");
            card.put("errMsg", "No person " + personId + ".");
            card.put("data", null);
            return data(card, null);
        }
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("personId", String.valueOf(p.getLong("id")));
        info.put("name", p.getString("name"));
        info.put("havePermission", allowed(p, viewer));
        card.put("result", "success");
        card.put("data", info);
        return data(card, null);
    }

    private static DynamicObject person(String personId, String fields) {
        if (personId == null || !personId.trim().matches("\\d+")) {
            return null;
        }
        return QueryServiceHelper.queryOne(PERSON, fields,
                new QFilter[]{new QFilter("id", "=", Long.parseLong(personId.trim()))});
    }

    private static String refusal(DynamicObject p, String personId, String viewer) {
        if (p == null) {
            return "No person " + personId + ".";
        }
        if (!allowed(p, viewer)) {
            return "User " + viewer + " may not see the archive of person " + personId + ".";
        }
        return null;
    }

    private static boolean allowed(DynamicObject person, String viewer) {
        String viewers = person.getString("viewers");
        if (viewers == null || viewers.trim().isEmpty()) {
            return true;
        }
        for (String v : viewers.trim().split("[,;，；\\s]+")) {
            if (v.equals(viewer)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> data(Object data, String errMsg) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("result", errMsg == null ? "success" : "fail");
        if (errMsg != null) {
            reply.put("errMsg", errMsg);
        }
        reply.put("data", data);
        return reply;
    }

    private static String str(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static int intOf(Object value, int dflt) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? dflt : Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
