/*
 * Keeps one control row per interview in recru_interviewcontrol that tracks progress through its
 * questions. newInterviewControl creates the row when the interview starts, with status "10", used
 * count 1 and sequence "start". The later calls find the same row by its interview field. A main
 * question moves the previous question, current question, sequence and used count forward, while
 * an appended question replaces only the current question and sequence.
 * updateInterviewControlStatus finally sets the status and end time. Most update methods use the
 * queried row without a null check, so newInterviewControl must have run for that interview first.
 */
package kd.tsc.recru.business.domain.interview;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;

/**
 * 面试控制表 service
 *
 */
public class InterviewControlService {

    private static final Log LOGGER = LogFactory.getLog(InterviewControlService.class);

    /**
     * 新建面试控制表
     * @param interviewId  面试记录id，主键Id
     * @param preQuestionId 前一道面试题
     * @param questionRecordId 当前问题
     * @param questionCount 问题总数
     */
    public void newInterviewControl(Long interviewId, Long preQuestionId, Long questionRecordId, int questionCount, String exceptionInfo,Date startTime) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("recru_interviewcontrol");
        // When a row already exists for this interview, creation is skipped, so repeat calls keep
        // the first row and its start values.
        boolean isExist = serviceHelper.isExists(new QFilter("interview","=",interviewId));
        if(!isExist){
            long currUserId = RequestContext.get().getCurrUserId();
            DynamicObject interviewControl = serviceHelper.generateEmptyDynamicObject();
            //number name
            interviewControl.set("number", String.valueOf(interviewId));// 面试Id
            interviewControl.set("name", String.valueOf(interviewId));// 面试Id
            interviewControl.set("interview", interviewId);// 面试Id
            interviewControl.set("interviewstatus", "10");//面试状态
            interviewControl.set("questotal", questionCount);// 问题个数
            // The count starts at 1 because the first question is already current when the row is
            // created.
            interviewControl.set("usedquescount", 1);//第1题
            interviewControl.set("prequestion", preQuestionId);//前一问题Id
            interviewControl.set("currentques", questionRecordId);//当前问题Id
            interviewControl.set("questionseq", "start");//当前问题编号
            interviewControl.set("starttime",startTime);//开始时间
            interviewControl.set("exception", exceptionInfo);//异常信息
            interviewControl.set("status", "C");// 数据状态
            interviewControl.set("enable", "1");// 可用状态
            interviewControl.set("creator", currUserId);
            // Creation and modify times take the passed startTime rather than the clock, so
            // starttime, createtime and modifytime are equal on a new row.
            interviewControl.set("createtime", startTime);
            interviewControl.set("modifier", currUserId);
            interviewControl.set("modifytime", startTime);
            serviceHelper.saveOne(interviewControl);
        }
    }

    /**
     * 更新面试状态
     * @param interviewId 面试Id
     * @param interviewStatus 面试状态
     */
    public void updateInterviewControlStatus(Long interviewId, String interviewStatus, String exceptionInfo,Date endTime) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("recru_interviewcontrol");
        QFilter qFilter = new QFilter("interview", "=",interviewId);
        String selectItem = "id,number,interview,questotal,usedquescount,prequestion,currentques,questionseq,appendques,interviewstatus,"
                + "starttime,endtime,exception,modifier,modifytime";
        // A control row must already exist for interviewId, because the result is set without a
        // check.
        DynamicObject interviewControl = serviceHelper.queryOne(selectItem,new QFilter[]{qFilter});
        interviewControl.set("interviewstatus",interviewStatus);
        interviewControl.set("endtime",endTime);
        long currUserId = RequestContext.get().getCurrUserId();
        // This modify time comes from the server clock, unlike creation, which uses the caller's
        // time.
        Date currentTime = new Date();
        interviewControl.set("modifier", currUserId);
        interviewControl.set("modifytime", currentTime);
        // An empty or null exceptionInfo keeps the exception text already stored; only a non-empty
        // value overwrites it.
        if(HRStringUtils.isNotEmpty(exceptionInfo)){
            interviewControl.set("exception",exceptionInfo);
        }
        serviceHelper.updateOne(interviewControl);
    }

    /**
     * 更新修改时间
     * @param interviewId 面试记录Id
     */
    public void updateInterviewControlModifyTime(Long interviewId) {
        LOGGER.info("AIInterviewControlService.updateInterviewControlModifyTime: update interview control modify time,interviewId={}",interviewId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("recru_interviewcontrol");
        QFilter qFilter = new QFilter("interview", "=",interviewId);
        String selectItem = "id,number,interview,questotal,usedquescount,prequestion,currentques,questionseq,appendques,interviewstatus,"
                + "starttime,endtime,exception,modifier,modifytime";
        DynamicObject interviewControl = serviceHelper.queryOne(selectItem,new QFilter[]{qFilter});
        // Unlike the other updates, a missing row is ignored here. Only modifier and modifytime
        // change, and the question fields are left as they are.
        if(interviewControl == null){
            return;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        Date currentTime = new Date();
        interviewControl.set("modifier", currUserId);
        interviewControl.set("modifytime", currentTime);
        serviceHelper.updateOne(interviewControl);
    }

    /**
     * 更新当前问题
     * @param interviewId  面试记录id，主键Id
     * @param newQuestionRecordId 新追加的问题
     */
    public void updateInterviewControlAppendQuestion(Long interviewId, long newQuestionRecordId, String newSeq,String exceptionInfo) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("recru_interviewcontrol");
        QFilter qFilter = new QFilter("interview", "=",interviewId);
        String selectItem = "id,number,interview,questotal,usedquescount,prequestion,currentques,questionseq,appendques,interviewstatus,"
                + "starttime,endtime,exception";
        DynamicObject interviewControl = serviceHelper.queryOne(selectItem,new QFilter[]{qFilter});
        // Modifier and modifytime are not stamped here, unlike the status and modify-time updates.
        interviewControl.set("currentques", newQuestionRecordId);//当前问题Id
        interviewControl.set("questionseq",newSeq);
        // The exception field is overwritten even when exceptionInfo is null or empty. Prequestion
        // and usedquescount stay unchanged, so an appended question does not advance the used
        // count.
        interviewControl.set("exception", exceptionInfo);//异常信息
        serviceHelper.updateOne(interviewControl);
    }

    /**
     * 更新当前问题
     * @param interviewId  面试记录id，主键Id
     * @param newQuestionId 新的问题Id
     * @param newQuestionRecordId 当前问题记录Id
     */
    public void updateInterviewControlMainQuestion(Long interviewId, long newQuestionId, long newQuestionRecordId, String newSeq, int usedQuesCount,String exceptionInfo){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("recru_interviewcontrol");
        QFilter qFilter = new QFilter("interview", "=",interviewId);
        String selectItem = "id,number,interview,questotal,usedquescount,prequestion,currentques,questionseq,appendques,interviewstatus,"
                + "starttime,endtime,exception";
        DynamicObject interviewControl = serviceHelper.queryOne(selectItem,new QFilter[]{qFilter});
        // Prequestion receives a question id while currentques receives a question record id, so
        // the two fields hold different kinds of id.
        interviewControl.set("prequestion",newQuestionId);//前一问题Id
        interviewControl.set("currentques", newQuestionRecordId);//当前问题Id
        interviewControl.set("questionseq",newSeq);
        // The caller computes the count and it is stored as given; for example, moving from the
        // second main question to the third passes 3.
        interviewControl.set("usedquescount", usedQuesCount);
        interviewControl.set("exception", exceptionInfo);//异常信息
        serviceHelper.updateOne(interviewControl);
    }

    /**
     * Returns the control row for the interview with its progress and timing fields, or null when
     * none was created.
     */
    public DynamicObject getInterviewControl(Long interviewId){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("recru_interviewcontrol");
        QFilter qFilter = new QFilter("interview", "=",interviewId);
        String selectItem = "id,number,interview,questotal,usedquescount,prequestion,currentques,appendques,questionseq,interviewstatus,"
                + "starttime,endtime,exception,modifytime";
        DynamicObject interviewControl = serviceHelper.queryOne(selectItem,new QFilter[]{qFilter});
        return  interviewControl;
    }

}
