/*
 * Writes the chat's business messages about AI interview results into recru_message_center, in
 * the form MessageCenterService reads back: type business, read status unread, an expiry date,
 * biztype "interviewresult", and a JSON content_tag. genInterViewResultMsg is called when an
 * interview ends, is broken off or interrupted after its deadline, expires, or gets its report.
 * For each session it builds one message that lists the session's interviews with their
 * candidate, status and report status plus counts; if the session still has an unread, unexpired
 * interview-result message, that message is refreshed in place instead of adding another one. The
 * message belongs to the user who arranged the interviews (the interviews' creator), because the
 * callers often run on a candidate request or a pool thread.
 */
package kd.tsc.recru.business.application.message;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRArrayUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.common.enums.aiinterview.InterviewReportStatusEnum;
import kd.tsc.recru.common.enums.aiinterview.InterviewStatusEnum;
import kd.tsc.recru.common.enums.airecruit.agent.MsgReadStatusEnum;
import kd.tsc.recru.common.enums.airecruit.agent.MsgTypeEnum;

/**
 * 消息中心应用服务
 */
public class MessageCenterApp {

    /**
     * Logger used for the entry, skip, per-session failure and saved-count messages below.
     */
    private static final Log LOG = LogFactory.getLog(MessageCenterApp.class);

    /** 面试结果业务消息类型 */
    public static final String BIZ_TYPE_INTERVIEW_RESULT = "interviewresult";

    /** 业务消息有效天数 */
    private static final int EXPIRE_DAYS = 7;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the long factor keeps the expiry sum below in long
     * arithmetic.
     */
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;

    /**
     * Every message lookup and the single batch save go through this helper for
     * recru_message_center.
     */
    private final HRBaseServiceHelper messageHelper = new HRBaseServiceHelper("recru_message_center");

    /**
     * Read-only here: only the per-session interview query uses it.
     */
    private final HRBaseServiceHelper interviewHelper = new HRBaseServiceHelper("recru_ai_interview");

    /**
     * 生成会话的面试结果业务消息
     *
     * @param sessionIds 会话ID集合
     * @return 写入（新增或更新）的消息数
     */
    public int genInterViewResultMsg(Set<String> sessionIds) {
        LOG.info("MessageCenterApp.genInterViewResultMsg sessionIds:{}", sessionIds);
        // A null or empty set returns 0 before any query or save is made.
        if (sessionIds == null || sessionIds.isEmpty()) {
            return 0;
        }
        List<DynamicObject> toSave = new ArrayList<>(sessionIds.size());
        for (String sessionId : sessionIds) {
            // Blank ids are skipped and never counted in the returned total.
            if (HRStringUtils.isBlank(sessionId)) {
                continue;
            }
            try {
                // A null result means the session has no interviews, so nothing is queued for it.
                DynamicObject message = buildInterviewResultMsg(sessionId);
                if (message != null) {
                    toSave.add(message);
                }
            } catch (Exception e) {
                // One bad session must not stop the messages of the others.
                LOG.warn("MessageCenterApp.genInterViewResultMsg session:{} error", sessionId, e);
            }
        }
        // Returning early avoids calling save with an empty array.
        if (toSave.isEmpty()) {
            return 0;
        }
        // New and refreshed messages are written together in one batch save, so the returned count
        // covers both kinds.
        messageHelper.save(toSave.toArray(new DynamicObject[0]));
        LOG.info("MessageCenterApp.genInterViewResultMsg saved {} messages", toSave.size());
        return toSave.size();
    }

    /**
     * 构造单个会话的面试结果消息；会话下没有面试时返回 null
     */
    private DynamicObject buildInterviewResultMsg(String sessionId) {
        // Ordering by createtime ascending makes interviews[0] the earliest interview, whose
        // creator becomes the owner of a new message.
        DynamicObject[] interviews = interviewHelper.query(
                "id,name,candidate,candidate.name,position,position.name,interviewstatus,reportstatus,interviewdeadline,creator",
                new QFilter[]{new QFilter("sessionid", "=", sessionId)}, "createtime asc");
        if (HRArrayUtils.isEmpty(interviews)) {
            LOG.info("MessageCenterApp.genInterViewResultMsg session:{} has no interview", sessionId);
            return null;
        }
        // One timestamp serves the unread lookup, the modify time and the expiry, so they all
        // agree.
        Date now = new Date();
        Map<String, Object> content = buildContent(sessionId, interviews);
        // The same localized title is written to both name (new messages only) and title (every
        // time).
        String title = ResManager.loadKDString("AI面试结果通知", "MessageCenterApp_0", "tsc-recru-business");

        // The content map is built before the lookup, so its id is still the empty placeholder
        // until it is filled further down.
        DynamicObject message = findUnreadResultMsg(sessionId, now);
        if (message == null) {
            // Fields in this branch are set only when a message is created; a refreshed message
            // keeps its original id, number, user, creator and createtime.
            message = messageHelper.generateEmptyDynamicObject();
            long id = ID.genLongId();
            message.set("id", id);
            // The number is the new id as decimal text.
            message.set("number", String.valueOf(id));
            message.set("name", title);
            message.set("session", sessionId);
            message.set("type", MsgTypeEnum.BUSINESS.getCode());
            message.set("biztype", BIZ_TYPE_INTERVIEW_RESULT);
            message.set("readstatus", MsgReadStatusEnum.UNREAD.getCode());
            message.set("status", "C");
            message.set("enable", "1");
            long ownerId = interviews[0].getLong("creator.id");
            // A creator id of 0 falls back to the current request's user, so the message always
            // gets an owner.
            message.set("user", ownerId != 0L ? ownerId : RequestContext.get().getCurrUserId());
            message.set("creator", RequestContext.get().getCurrUserId());
            message.set("createtime", now);
        }
        // Replaces the empty id placeholder with the message's own id, for new and reused messages
        // alike.
        content.put("id", String.valueOf(message.getLong("id")));
        message.set("title", title);
        message.set("content", summaryText(content));
        message.set("content_tag", JSON.toJSONString(content));
        // Each refresh pushes expiry out again: now + 7 × 86,400,000 = now + 604,800,000 ms.
        message.set("expiredate", new Date(now.getTime() + EXPIRE_DAYS * MILLIS_PER_DAY));
        message.set("modifier", RequestContext.get().getCurrUserId());
        message.set("modifytime", now);
        return message;
    }

    /**
     * 会话中未读且未过期的面试结果消息
     */
    private DynamicObject findUnreadResultMsg(String sessionId, Date now) {
        QFilter filter = new QFilter("session", "=", sessionId);
        filter.and(new QFilter("type", "=", MsgTypeEnum.BUSINESS.getCode()));
        filter.and(new QFilter("biztype", "=", BIZ_TYPE_INTERVIEW_RESULT));
        filter.and(new QFilter("readstatus", "=", MsgReadStatusEnum.UNREAD.getCode()));
        // Using >= means a message whose expiry equals now still counts as unexpired and is
        // reused.
        filter.and(new QFilter("expiredate", ">=", now));
        // If several unread messages match, ordering by createtime descending makes queryOne
        // return the newest one.
        return messageHelper.queryOne(
                "id,number,name,session,type,biztype,readstatus,title,content,content_tag,expiredate,user,modifier,modifytime",
                new QFilter[]{filter}, "createtime desc");
    }

    /**
     * 消息内容：会话面试列表及统计
     */
    private Map<String, Object> buildContent(String sessionId, DynamicObject[] interviews) {
        List<Map<String, Object>> interviewList = new ArrayList<>(interviews.length);
        int completed = 0;
        int reported = 0;
        int expired = 0;
        int interrupted = 0;
        int pending = 0;
        for (DynamicObject interview : interviews) {
            String status = interview.getString("interviewstatus");
            String reportStatus = interview.getString("reportstatus");
            // Status buckets are exclusive, and any other status, including null, counts as
            // pending; e.g. completed, expired and an unknown status give completed 1, expired 1,
            // pending 1.
            if (InterviewStatusEnum.COMPLETED.getCode().equals(status)) {
                completed++;
            } else if (InterviewStatusEnum.EXPIRED.getCode().equals(status)) {
                expired++;
            } else if (InterviewStatusEnum.ACTIVE_INTERRUPTION.getCode().equals(status)
                    || InterviewStatusEnum.ABNORMAL_INTERRUPTION.getCode().equals(status)) {
                interrupted++;
            } else {
                pending++;
            }
            // The report count is separate from the status buckets, so an interview counted as
            // completed can also be counted as reported.
            if (InterviewReportStatusEnum.COMPLETED.getCode().equals(reportStatus)) {
                reported++;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            // Ids are stored as decimal text in the JSON, not as numbers.
            item.put("interviewId", String.valueOf(interview.getLong("id")));
            String candidateName = interview.getString("candidate.name");
            item.put("candidateId", String.valueOf(interview.getLong("candidate.id")));
            // A blank candidate name falls back to the interview's own name.
            item.put("candidateName", HRStringUtils.isBlank(candidateName) ? interview.getString("name") : candidateName);
            item.put("positionName", interview.getString("position.name"));
            item.put("interviewStatus", status);
            item.put("reportStatus", reportStatus);
            interviewList.add(item);
        }
        // LinkedHashMap fixes the JSON key order as id, type, sessionId, statistic, interviewList;
        // statistic is a HashMap, so its key order is not fixed.
        Map<String, Object> content = new LinkedHashMap<>();
        // Placeholder that buildInterviewResultMsg overwrites once the message id is known.
        content.put("id", "");
        content.put("type", BIZ_TYPE_INTERVIEW_RESULT);
        content.put("sessionId", sessionId);
        Map<String, Object> statistic = new HashMap<>(8);
        statistic.put("total", interviews.length);
        statistic.put("completed", completed);
        statistic.put("reported", reported);
        statistic.put("interrupted", interrupted);
        statistic.put("expired", expired);
        statistic.put("pending", pending);
        content.put("statistic", statistic);
        content.put("interviewList", interviewList);
        return content;
    }

    /**
     * 纯文本摘要，例如：共邀约3位候选人，已完成面试2位，已生成报告1份，已失效1位。
     */
    private String summaryText(Map<String, Object> content) {
        // The summary passes total, completed, reported, interrupted and expired in that order;
        // pending appears only in content_tag.
        Map<?, ?> statistic = (Map<?, ?>) content.get("statistic");
        return ResManager.loadKDString("共邀约{0}位候选人，已完成面试{1}位，已生成报告{2}份，中断{3}位，已失效{4}位。",
                "MessageCenterApp_1", "tsc-recru-business",
                statistic.get("total"), statistic.get("completed"), statistic.get("reported"),
                statistic.get("interrupted"), statistic.get("expired"));
    }
}
