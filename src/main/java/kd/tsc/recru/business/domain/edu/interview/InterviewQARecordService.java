/*
 * Manages question-and-answer records for an AI interview, one record per interview/question pair.
 * addInterviewQARecord creates the record, or finds an existing one, and returns its id.
 * insertAnswer later fills in the answer, timing and optional voice file on that id, and
 * getQARecord reads back the question and full answer. Every method works through a fresh helper
 * on the same entity, and the methods share no state. Audit fields come from the current request
 * context.
 */
package kd.tsc.recru.business.domain.edu.interview;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.AttachUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRDateTimeUtils;

public class InterviewQARecordService {


    public DynamicObject getQARecord(long pkId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("recru_edu_qarecord");
        // Only question and answer_tag are loaded, so other fields on the returned object are not
        // populated.
        DynamicObject qARecord = serviceHelper.queryOne("question,answer_tag", pkId);
        return qARecord;
    }

    /**
     * 添加AI面试问答记录，已存在则返回已有记录id
     * @param interviewId AI面试id
     * @param questionId 问题id
     */
    public long addInterviewQARecord(long interviewId, long questionId) {
        HRBaseServiceHelper questionRecordHelper = new HRBaseServiceHelper("recru_edu_qarecord");
        // Matching on both interview and question makes the call idempotent: calling it twice for
        // the same pair returns the first record's id and writes nothing.
        DynamicObject record = questionRecordHelper.queryOne(new QFilter[]{
                new QFilter("interview", QCP.equals, interviewId),
                new QFilter("question", QCP.equals, questionId)});
        if(record != null) {
            return record.getLong("id");
        }

        DynamicObject questionRecord = questionRecordHelper.generateEmptyDynamicObject();
        // One generated value serves as both name and number. It is a string, separate from the
        // record's own id.
        String key = String.valueOf(ID.genLongId());
        long currUserId = RequestContext.get().getCurrUserId();
        long orgId = RequestContext.get().getOrgId();
        Date date = new Date();
        questionRecord.set("name", key);
        questionRecord.set("number", key);
        questionRecord.set("interview", interviewId);
        questionRecord.set("question", questionId);
        questionRecord.set("enable", "1");
        questionRecord.set("status", "C");
        questionRecord.set("org", orgId);
        questionRecord.set("creator", currUserId);
        questionRecord.set("createtime", date);
        questionRecord.set("modifier", currUserId);
        questionRecord.set("modifytime", date);
        questionRecordHelper.saveOne(questionRecord);
        // The id is read back after saveOne, so it is the id of the persisted record.
        return questionRecord.getLong("id");
    }

    /**
     * AI面试新增答案记录
     * @param questionRecordId 问答记录id
     * @param answer 回答文本
     * @param startTime 回答开始时间
     * @param endTime 结束时间
     * @param voiceFile 音频文件
     */
    public void insertAnswer(long questionRecordId, String answer, Date startTime, Date endTime, OpenApiFile voiceFile) {

        HRBaseServiceHelper questionRecordHelper = new HRBaseServiceHelper("recru_edu_qarecord");
        // Only the fields this method writes, plus id, are loaded. An unknown questionRecordId
        // makes the method return without saving anything.
        DynamicObject questionRecord = questionRecordHelper.queryOne("id,answerstarttime," +
                "answerendtime,voiceurl,responsetime,answer,answer_tag,modifier,modifytime",
                questionRecordId);
        if(questionRecord == null) {
            return;
        }



        // 如果有音频文件，则保存音频文件
        if(voiceFile != null) {
            long id = questionRecord.getLong("id");
            // The file is attached against this entity and record id in "attachmentpanel" before
            // any field is changed. The returned URL is then stored on the record.
            String url = AttachUtils.uploadFile(voiceFile.getFileName(),
                    voiceFile.getFileData(),
                    "recru_edu_qarecord",
                    id,
                    "attachmentpanel");

            // 保存音频文件路径
            questionRecord.set("voiceurl", url);
        }

        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        // 答案分为摘要和answer_tag：answer保存前50字摘要，answer_tag保存完整答案
        String answerBrief = answer != null && answer.length() > 50 ? answer.substring(0, 50) : answer;
        questionRecord.set("answer", answerBrief);
        questionRecord.set("answer_tag", answer);
        questionRecord.set("answerstarttime", startTime);
        questionRecord.set("answerendtime", endTime);
        // responsetime is the difference between the times using unit "s". It is written only when
        // both times are given, so otherwise any earlier value stays.
        if(startTime != null && endTime != null) {
            long answerTime = HRDateTimeUtils.dateDiff("s", startTime, endTime);
            questionRecord.set("responsetime", answerTime);
        }
        questionRecord.set("modifier", currUserId);
        questionRecord.set("modifytime", date);
        questionRecordHelper.saveOne(questionRecord);
    }

}
