/*
 * Stores, reads and changes AI-created job position records in the recru_aiposition entity, all
 * through the one static HELPER. save builds a new record from a loose parameter map, cutting text
 * to fixed lengths and linking a portrait found by session. setSimpleJd later fills the simplejd
 * field of a record by id, and getBySession finds a record by its session. The read methods return
 * raw DynamicObjects or key-renamed maps, and getPosition also turns the duty and requirement text
 * into a numbered list through splitNumberedItems. Publish, close and edit load a record by id,
 * stamp the current user and time, and write it back with updateOne.
 */
package kd.tsc.recru.business.domain.position;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.application.position.PositionApp;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRDateTimeUtils;
import kd.tsc.recru.common.enums.position.PublishStatusTypeEnum;

public class PositionService {
    /**
     * Bound to the recru_aiposition entity and shared by both the static and the instance methods,
     * so all of them read and write the same table.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("recru_aiposition");
    private static final Log LOG = LogFactory.getLog(PositionService.class);

    public PositionService() {
    }

    /**
     * Non-numeric positionId throws NumberFormatException from Long.parseLong before any query; a
     * missing record gives an empty map rather than null.
     */
    public Map<String, Object> getPosition(String positionId) {
        LOG.info("AIRecruitInterviewService getPosition input: positionId:{}", positionId);

        long position = Long.parseLong(positionId);
        QFilter idQFilter = new QFilter("id", "=", position);
        DynamicObject positionDy = HELPER.queryOne("id,name,number,posrespon,anoposrequirement,session,salary,education,workaddress,workexperience,publishstatus", new QFilter[]{idQFilter});
        if (positionDy == null) {
            return new HashMap(0);
        }
        Map<String, Object> map = new HashMap(16);
        // The id goes out as a String, and session and publishstatus are renamed to sessionid and
        // positionStatus in the map.
        map.put("id", String.valueOf(positionDy.getLong("id")));
        map.put("name", positionDy.getString("name"));
        map.put("number", positionDy.getString("number"));
        // Only this method rewrites posrespon and anoposrequirement into numbered lines;
        // getPositionText returns the same keys with the stored text unchanged.
        map.put("posrespon", splitNumberedItems(positionDy.getString("posrespon")));
        map.put("anoposrequirement", splitNumberedItems(positionDy.getString("anoposrequirement")));
        map.put("sessionid", positionDy.getString("session"));
        map.put("salary", positionDy.getString("salary"));
        map.put("education", positionDy.getString("education"));
        map.put("workaddress", positionDy.getString("workaddress"));
        map.put("workexperience", positionDy.getString("workexperience"));
        map.put("positionStatus", positionDy.getString("publishstatus"));
        return map;
    }

    /**
     * Same query and keys as getPosition, except that posrespon and anoposrequirement are passed
     * through as stored.
     */
    public Map<String, Object> getPositionText(String positionId) {
        LOG.info("AIRecruitInterviewService getPosition input: positionId:{}", positionId);

        long position = Long.parseLong(positionId);
        QFilter idQFilter = new QFilter("id", "=", position);
        DynamicObject positionDy = HELPER.queryOne("id,name,number,posrespon,anoposrequirement,session,salary,education,workaddress,workexperience,publishstatus", new QFilter[]{idQFilter});
        if (positionDy == null) {
            return new HashMap(0);
        }
        Map<String, Object> map = new HashMap(16);
        map.put("id", String.valueOf(positionDy.getLong("id")));
        map.put("name", positionDy.getString("name"));
        map.put("number", positionDy.getString("number"));
        map.put("posrespon", positionDy.getString("posrespon"));
        map.put("anoposrequirement", positionDy.getString("anoposrequirement"));
        map.put("sessionid", positionDy.getString("session"));
        map.put("salary", positionDy.getString("salary"));
        map.put("education", positionDy.getString("education"));
        map.put("workaddress", positionDy.getString("workaddress"));
        map.put("workexperience", positionDy.getString("workexperience"));
        map.put("positionStatus", positionDy.getString("publishstatus"));
        return map;
    }


    /**
     * Reads fewer fields than getPositionByNumber: no createtime or publishstatus.
     */
    public DynamicObject[] getPositions(List<Long> positionIds) {
        QFilter idQFilter = new QFilter("id", "in", positionIds);
        return HELPER.query("id,name,number,posrespon,anoposrequirement,session,salary,workaddress", new QFilter[]{idQFilter});
    }

    public DynamicObject[] getPositionByNumber(List<String> numbers) {
        QFilter filter = new QFilter("number", "in", numbers);
        return HELPER.query("id,name,number,posrespon,anoposrequirement,session,salary,workaddress,createtime,publishstatus", new QFilter[]{filter});
    }

    /**
     * Rebuilds free text as numbered lines, each ending in a semicolon. Full-width digits U+FF10
     * to U+FF19 become ASCII digits first. Text wrapped in [ ] is read as a quoted,
     * comma-separated list. Otherwise each run of 1 to 3 digits followed by a marker character
     * starts an item. If no marker is found, the text is split on ; or ；. Example: "1.Write code
     * 2)Test" gives "1. Write code;\n2. Test;".
     */
    public static String splitNumberedItems(String text) {
        // Null, empty or whitespace-only input returns "" without any parsing.
        if (text == null || text.trim().isEmpty()) {
            return "";
        } else {
            StringBuilder tmp = new StringBuilder(text.length());
            char[] chars = text.toCharArray();
            for (char c : chars) {
                if (c >= '\uFF10' && c <= '\uFF19') {
                    tmp.append((char) (c - '\uFF10' + '0'));
                } else {
                    tmp.append(c);
                }
            }
            text = tmp.toString().trim();
            List<String> items = new ArrayList<>();
            if (text.startsWith("[") && text.endsWith("]")) {
                text = text.substring(1, text.length() - 1).trim();
                // Splits only where a closing quote, a comma and an opening quote meet, so commas
                // inside an item are kept. The outer quotes left on the first and last parts are
                // stripped on the next lines: ["a", "b"] gives a and b.
                String[] parts = text.split("\"\\s*,\\s*\"");
                for (String part : parts) {
                    items.add(part.replaceAll("^\"|\"$", "").trim());
                }
            } else {
                // An optional ( or （, 1 to 3 digits, then one character from the class (., |, ．,
                // 、, ) or ）). After spaces, the lazy group 2 captures the text up to the next such
                // marker or to the end. DOTALL lets an item run across line breaks.
                String regex = "(?:\\(|（)?([0-9]{1,3})(?:[\\.|．、\\)|）])\\s*(.*?)(?=(?:\\(|（)?[0-9]{1,3}(?:[\\.|．、\\)|）])|$)";
                Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
                Matcher m = pattern.matcher(text);

                while (m.find()) {
                    items.add(m.group(2).trim());
                }
                // Used only when the numbered pattern matched nothing. Blank pieces are dropped so
                // that a trailing semicolon adds no empty item.
                if (items.isEmpty()) {
                    String[] parts = text.split("[；;]");
                    for (String part : parts) {
                        String s = part.trim();
                        if (!s.isEmpty()) {
                            items.add(s);
                        }
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < items.size(); i++) {
                sb.append(i + 1).append(". ").append(items.get(i));
                // Items that already end in an ASCII or full-width semicolon get no second one.
                // The final trim removes the last newline.
                if (!items.get(i).endsWith("；") && !items.get(i).endsWith(";")) {
                    sb.append(";");
                }

                sb.append("\n");
            }
            return sb.toString().trim();
        }
    }

    /**
     * When several records share the session, only the first row the query returns is used; null
     * when none match.
     */
    public static DynamicObject getBySession(String session) {
        DynamicObject[] positions = HELPER.query("number,name,posrespon,anoposrequirement,portrait,recruitnum,session,startdate,enddate,education,salary,recruittype,simplejd",
                new QFilter[]{new QFilter("session", "=", session)});
        if (null != positions && positions.length > 0) {
            return positions[0];
        }
        return null;
    }

    /**
     * When the record is not found, waits one second and queries once more. If the sleep is
     * interrupted, the second query is skipped. If the record is still absent, the method only
     * logs and returns without saving.
     */
    public static void setSimpleJd(long positionId, String simpleJd) {
        DynamicObject position = HELPER.queryOne("simplejd", new QFilter[]{new QFilter("id", "="
                , positionId)});
        if (null == position) {
            LOG.warn("setSimpleJd position is null");
            try {
                Thread.sleep(1000);
                position = HELPER.queryOne("simplejd", new QFilter[]{new QFilter("id", "="
                        , positionId)});
            } catch (InterruptedException e) {
                LOG.warn("setSimpleJd sleep error ", e);
            }
            if (null == position) {
                LOG.warn("setSimpleJd position is null by second");
                return;
            }
        }
        position.set("simplejd", simpleJd);
        HELPER.save(new DynamicObject[]{position});
    }


    /**
     * Returns the new id generated here. Keys that are absent or null are left unset on the
     * record, except recruitnum, which is always written.
     */
    public static Long save(Map<String, Object> publishJdParam) {

        DynamicObject position = HELPER.generateEmptyDynamicObject();
        long id = ID.genLongId();
        position.set("id", id);
        if (null != publishJdParam.get("name")) {
            String name = publishJdParam.get("name").toString();
            // Text limits kept here: name, workaddress, education and recruittype are cut to 40
            // characters; posrespon, anoposrequirement and salary to 1800.
            name = name.length() > 40 ? name.substring(0, 40) : name;
            position.set("name", new LocaleString(name));
        }
        // The record number is taken from System.nanoTime() rather than from user input.
        position.set("number", System.nanoTime());


        // 提取招聘数量
        int recruitNum = PublishJdService.getRecruitNum(publishJdParam.get("recruitnum"));
        // getRecruitNum gives -1 when recruitnum is null or holds no digits, so -1 is stored in
        // that case.
        position.set("recruitnum", recruitNum);
        if (null != publishJdParam.get("posrespon")) {
            String posrespon = publishJdParam.get("posrespon").toString();
            posrespon = posrespon.length() > 1800 ? posrespon.substring(0, 1800) : posrespon;
            position.set("posrespon", posrespon);
        }
        if (null != publishJdParam.get("anoposrequirement")) {
            String anoposrequirement = publishJdParam.get("anoposrequirement").toString();
            anoposrequirement = anoposrequirement.length() > 1800 ? anoposrequirement.substring(0, 1800) : anoposrequirement;
            position.set("anoposrequirement", anoposrequirement);
        }

        // historyId is stored as the session, and the portrait with the same session, if one
        // exists, is linked by its id.
        if (null != publishJdParam.get("historyId")) {
            String session = publishJdParam.get("historyId").toString();
            position.set("session", session);
            DynamicObject portrait = PortraitService.getBySession(session);
            if (null != portrait) {
                position.set("portrait", portrait.getLong("id"));
            }
        }

        // 薪资范围
        if (publishJdParam.get("salary") != null) {
            String salary = publishJdParam.get("salary").toString();
            salary = salary.length() > 1800 ? salary.substring(0, 1800) : salary;
            position.set("salary", salary);
        }

        // 工作地点
        if (publishJdParam.get("workaddress") != null) {
            String workAddress = publishJdParam.get("workaddress").toString();
            workAddress = workAddress.length() > 40 ? workAddress.substring(0, 40) : workAddress;
            position.set("workaddress", workAddress);
        }

        // 学历要求
        if (publishJdParam.get("education") != null) {
            String education = publishJdParam.get("education").toString();
            education = education.length() > 40 ? education.substring(0, 40) : education;
            position.set("education", education);
        }

        if (publishJdParam.get("recruittype") != null) {
            String recruitType = publishJdParam.get("recruittype").toString();
            recruitType = recruitType.length() > 40 ? recruitType.substring(0, 40) : recruitType;
            position.set("recruittype", recruitType);
        }
        try {
            // startdate is set before enddate is parsed. If the enddate is not in yyyy-MM-dd form,
            // the ParseException is only logged: startdate stays set and enddate stays empty.
            position.set("startdate", new Date());
            if (null != publishJdParam.get("enddate")) {
                position.set("enddate", HRDateTimeUtils.parseDate(publishJdParam.get("enddate").toString(), "yyyy-MM-dd"));
            }
        } catch (ParseException e) {
            LOG.warn("save parse date error ", e);
        }

        if (publishJdParam.get("simplejd") != null) {
            position.set("simplejd", publishJdParam.get("simplejd"));
        }
        // Every new record is saved with enable 1 and status C.
        position.set("enable", "1");
        position.set("status", "C");
        HELPER.save(new DynamicObject[]{position});
        return id;
    }


    /**
     * Sends the markdown to the prompt with an empty variable map and makes one more call if the
     * first result is not a success. Returns the data entry, or null when both calls fail or no
     * data came back.
     */
    public static Object formatJdByPrompt(String markdown, long promptId) {
        Map<String, String> emptyMap = new HashMap<>(16);
        Map<String, Object> promptResultMap = AIPromptService.dealSyncGPTResult2(promptId, markdown, emptyMap);
        LOG.info("resume_markdown result: {}", JSONObject.toJSONString(promptResultMap));
        boolean success = (Boolean) promptResultMap.get("success");
        if (!success) {
            // 失败时重试一次
            promptResultMap = AIPromptService.dealSyncGPTResult2(promptId, markdown, emptyMap);
            // Here a missing success flag counts as failure, because Boolean.TRUE.equals returns
            // false for null.
            success = Boolean.TRUE.equals(promptResultMap.get("success"));
        }
        Object jd = null;
        if (success && promptResultMap.get("data") != null) {
            jd = promptResultMap.get("data");
        } else {
            LOG.warn("syncCall() syncFormatMarkdown may be error. result is isBlank {}", JSONObject.toJSONString(promptResultMap));
        }
        return jd;
    }

    public DynamicObject[] getPositionByUserId(long userId) {
        QFilter filter = new QFilter("creator", "=", userId);
        return HELPER.query("id,name,number,posrespon,anoposrequirement,session,salary,workaddress,createtime,publishstatus", new QFilter[]{filter});
    }

    /**
     * Builds one summary map per position returned by PositionApp for the user. Each position
     * costs two further queries, so N positions run 2N queries. The counts are the lengths of the
     * returned id arrays.
     */
    public List<Map<String,Object>> getPositionList(long userId){
        HRBaseServiceHelper applyRecordServiceHelper = new HRBaseServiceHelper("recru_applyrecord");
        HRBaseServiceHelper interviewServiceHelper = new HRBaseServiceHelper("recru_ai_interview");
        List<Map<String,Object>> positionList = new ArrayList<>(10);
        PositionApp positionApp = new PositionApp();
        List<DynamicObject> positions = positionApp.getPublicPositionByUserId(userId);
        for(DynamicObject position : positions){
            Map<String,Object> map = new HashMap<>(16);
            long id = position.getLong("id");
            String name = position.getString("name");
            Date createTime = position.getDate("createtime");
            String publishStatus = position.getString("publishstatus");
            String posrespon = position.getString("posrespon");
            // 简历投递数量,查recru_applyrecord表做个count
            DynamicObject[] applyRecords = applyRecordServiceHelper.query("id", new QFilter[]{new QFilter("position", "=", id)});
            // 面试数量,从recru_ai_interview表中查询flowstatus为10的记录，count出来
            DynamicObject[] interviews = interviewServiceHelper.query("id", new QFilter[]{new QFilter("position", "=", id), new QFilter("flowstatus", "=", "10")});
            map.put("positionId", id);
            map.put("positionName", name);
            map.put("createdAt", createTime);
            map.put("positionStatus", publishStatus);
            map.put("positionDesc", posrespon);
            map.put("hasDelivered", applyRecords.length);
            map.put("hasInterviewed", interviews.length);
            positionList.add(map);
        }
        return positionList;
    }

    /**
     * Returns fail with code 500 when no record has this id. Otherwise it sets the close status
     * code, the current user as modifier and the current time, then updates the record and returns
     * success with a localized message.
     */
    public CustomApiResult<Void> closePosition(long positionId){
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter idQFilter = new QFilter("id", "=", positionId);
        DynamicObject position = HELPER.queryOne("id,publishStatus,modifier,modifytime",
            new QFilter[]{idQFilter});
        CustomApiResult<Void> result;
        if (position == null) {
            LOG.warn("closePosition. position is null");
            return CustomApiResult.fail("500", "The position is empty");
        } else {
            position.set("publishStatus", PublishStatusTypeEnum.CLOSE.getCode());
            position.set("modifier", currUserId);
            position.set("modifytime", new Date());
            HELPER.updateOne(position);
            result = CustomApiResult.success(null);
            result.setMessage(ResManager.loadKDString("下架成功", "PositionController_1",
                "tsc-recru-webapi", new Object[0]));
        }
        return result;
    }

    /**
     * Mirror of closePosition that sets the open status code instead.
     */
    public CustomApiResult<Void> publishPosition(long positionId){
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter idQFilter = new QFilter("id", "=", positionId);
        DynamicObject position = HELPER.queryOne("id,publishStatus,modifier,modifytime",
            new QFilter[]{idQFilter});
        CustomApiResult<Void> result;
        if (position == null) {
            LOG.warn("publishPosition. position is null");
            return CustomApiResult.fail("500", "The position is empty");
        } else {
            position.set("publishStatus", PublishStatusTypeEnum.OPEN.getCode());
            position.set("modifier", currUserId);
            position.set("modifytime", new Date());
            HELPER.updateOne(position);
            result = CustomApiResult.success(null);
            result.setMessage(ResManager.loadKDString("上架成功", "PositionController_2",
                "tsc-recru-webapi", new Object[0]));
        }
        return result;
    }

    /**
     * Deletes by id filter straight away, with no lookup first and nothing returned.
     */
    public void deletePosition(long positionId){
        HELPER.deleteByFilter(new QFilter[]{new QFilter("id", "=", positionId)});
    }

    /**
     * positionDesc is written to the posrespon field. The 2000-character check on
     * anoposrequirement runs before any field is set, so a failed check leaves the record
     * unchanged. Unlike save, no value is truncated.
     */
    public CustomApiResult<Void> editPosition(long positionId, String positionName, String salary, String workaddress, String anoposrequirement,
                                              String education, String positionDesc, String workexperience){
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter idQFilter = new QFilter("id", "=", positionId);
        CustomApiResult<Void> result = CustomApiResult.success(null);
        DynamicObject position = HELPER.queryOne("id,name,posrespon,modifier,modifytime,salary,workaddress,anoposrequirement,education,workexperience",
                new QFilter[]{idQFilter});
        if (position == null) {
            LOG.warn("editPosition. position is null");
            return CustomApiResult.fail("500", "The position is empty");
        } else {
            if (anoposrequirement.length() > 2000) {
                return CustomApiResult.fail("500", ResManager.loadKDString("岗位说明不得超过2000个字符", "PositionController_4",
                        "tsc-recru-webapi", new Object[0]));
            }
            position.set("name", positionName);
            position.set("posrespon", positionDesc);
            position.set("modifier", currUserId);
            position.set("modifytime", new Date());
            position.set("salary", salary);
            position.set("workaddress", workaddress);
            position.set("anoposrequirement", anoposrequirement);
            position.set("education", education);
            position.set("workexperience", workexperience);
            HELPER.updateOne(position);
            result.setMessage(ResManager.loadKDString("编辑成功", "PositionController_4",
                    "tsc-recru-webapi", new Object[0]));
        }
        return result;
    }

}
