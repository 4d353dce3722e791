/*
 * Stores an AI portrait result in recru_ai_portrait, keyed by a conversation session passed as
 * "historyId", and reads it back by that session. save creates a row when none exists for the
 * session and otherwise updates the first match. In both cases it marks the row enabled with
 * status "C" and writes the portrait text to portrait_tag. getBySession runs the same query and
 * returns the first match or null.
 */
package kd.tsc.recru.business.domain.position;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;

public class PortraitService {
    private static final Log LOG = LogFactory.getLog(PortraitService.class);
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("recru_ai_portrait");

    public static long save(Map<String, Object> param) {
        // Without a param map or a historyId nothing is saved and 0 is returned.
        if (null == param || param.get("historyId") == null) {
            LOG.warn("save error by param {}",
                    null == param ? null : JSONObject.toJSONString(param)
            );
            return 0;
        }
        String session = param.get("historyId").toString();
        // A missing portrait or positionName becomes an empty string rather than the text "null".
        String portrait = param.get("portrait") == null ? "" : param.get("portrait").toString();
        String positionName = param.get("positionName") == null ? "" : param.get("positionName").toString();
        // 名称最多保留40个字符
        positionName = positionName.length() > 40 ? positionName.substring(0, 40) : positionName;
        DynamicObject[] dynamicObjects = HELPER.query("number,name,status,creator," +
                        "createtime,enable,portrait,portrait_tag,session",
                new QFilter[]{new QFilter("session", QCP.equals, session)});
        long id = ID.genLongId();
        DynamicObject dynamicObject;
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            dynamicObject = HELPER.generateEmptyDynamicObject();
            dynamicObject.set("session", session);
            // Seconds since the epoch, as a string: a clock reading of 1700000000123 ms gives
            // "1700000000".
            long number = System.currentTimeMillis() / 1000;
            dynamicObject.set("number", String.valueOf(number));
            // 职位名称存画像表
            dynamicObject.set("name", positionName);
            dynamicObject.set("creator", RequestContext.get().getCurrUserId());
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("id", id);
        } else {
            // When several rows share the session, only the first one returned is updated.
            dynamicObject = dynamicObjects[0];
            id = dynamicObject.getLong("id");
        }
        // These three fields are overwritten on every save, so a repeat save for a session
        // replaces the portrait text, while name, number and creator keep their first values.
        dynamicObject.set("enable", "1");
        dynamicObject.set("status", "C");
        dynamicObject.set("portrait_tag", portrait);

        HELPER.save(new DynamicObject[]{dynamicObject});
        return id;
    }

    public static DynamicObject getBySession(String session) {
        DynamicObject[] dynamicObjects = HELPER.query("number,name,status,creator," +
                        "createtime,enable,portrait,portrait_tag,session",
                new QFilter[]{new QFilter("session", QCP.equals, session)});
        // No match gives null, never an empty object.
        return null == dynamicObjects || dynamicObjects.length == 0 ? null : dynamicObjects[0];
    }
}
