/*
 * Keeps one session record per interview in the recru_edu_intvsession entity, found by its
 * interview field. newInterviewControl creates the record once, and later calls change its status,
 * its current question or its modify stamp, or append log rows. getInterviewSession and
 * saveInterviewSession let callers read and write the record directly. Each method builds its own
 * HRBaseServiceHelper and reloads the record by interview id, so no state is held between calls.
 * updateInterviewSessionStatus and updateInterviewSessionQuestion need the record that
 * newInterviewControl created. The modify-time and log methods return quietly when no record is
 * found.
 */
package kd.tsc.recru.business.domain.edu.interview;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;

public class InterviewSessionService {


    private static final Log LOGGER = LogFactory.getLog(InterviewSessionService.class);

    /**
     * 开始面试流程处理，如果重复不会生成
     */
    public void newInterviewControl(Long interviewId, Long questionId, Long qaRecordId, int questionCount, int questionIndex, Date startTime) {
        HRBaseServiceHelper MMDataHelper = new HRBaseServiceHelper("recru_edu_intvsession");

        //check if the interview control already exists
        boolean exists = MMDataHelper.isExists(new QFilter("interview", "=", interviewId));
        // The existence check makes a repeat call for the same interviewId do nothing, so the
        // first record keeps its start time, question and index.
        if (!exists) {

            long currUserId = RequestContext.get().getCurrUserId();
            long orgId = RequestContext.get().getOrgId();

            DynamicObject interviewSession = MMDataHelper.generateEmptyDynamicObject();
            // Both number and name take the interview id as text, so interview 1001 gives number
            // "1001" and name "1001".
            interviewSession.set("number", String.valueOf(interviewId));
            interviewSession.set("name", String.valueOf(interviewId));
            interviewSession.set("org", orgId);
            interviewSession.set("interview", interviewId);
            //10 interviewing;20 interviewed
            interviewSession.set("sessionstatus", "10");
            interviewSession.set("questiontotal", questionCount);
            interviewSession.set("curquestion", questionId);
            interviewSession.set("qarecord", qaRecordId);
            // The sequence begins at "start", and updateInterviewSessionQuestion later replaces it
            // with the caller's value.
            interviewSession.set("sessionseq", "start");
            interviewSession.set("starttime", startTime);
            interviewSession.set("questionindex", questionIndex);

            // Every new session gets status "C" and enable "1" as fixed values.
            interviewSession.set("status", "C");
            interviewSession.set("enable", "1");
            interviewSession.set("creator", currUserId);
            // The create and modify times reuse the caller's startTime rather than the clock, so a
            // new record shows the same instant in starttime, createtime and modifytime.
            interviewSession.set("createtime", startTime);
            interviewSession.set("modifier", currUserId);
            interviewSession.set("modifytime", startTime);

            MMDataHelper.saveOne(interviewSession);
        }
    }

    /**
     * Sets sessionstatus to the given code and stamps the current user and time. Only the code
     * "20" also writes endtime, so setting "10" again leaves any earlier endtime in place.
     */
    public void updateInterviewSessionStatus(Long interviewId, String sessionStatus) {
        HRBaseServiceHelper mmdataHelper = new HRBaseServiceHelper("recru_edu_intvsession");

        QFilter qFilter = new QFilter("interview", "=", interviewId);
        DynamicObject interviewSession = mmdataHelper.queryOne("id,number,interview,starttime,endtime,sessionstatus,curquestion,qarecord,questionindex,folquestionindex,questiontotal,reportstatus,modifier,modifytime", new QFilter[]{qFilter});
        interviewSession.set("sessionstatus", sessionStatus);

        long currUserId = RequestContext.get().getCurrUserId();
        Date currentTime = new Date();
        if ("20".equals(sessionStatus)) {
            interviewSession.set("endtime", currentTime);
        }
        interviewSession.set("modifier", currUserId);
        interviewSession.set("modifytime", currentTime);

        mmdataHelper.updateOne(interviewSession);
    }

    /**
     * Loads only the key fields and the modifier fields, then writes back the current user and
     * time. A missing session is ignored, not created.
     */
    public void updateInterviewControlModifyTime(Long interviewId) {
        LOGGER.info("AIInterviewControlService.updateInterviewControlModifyTime: update interview control modify time,interviewId={}", interviewId);

        HRBaseServiceHelper MMDataHelper = new HRBaseServiceHelper("recru_edu_intvsession");
        QFilter qFilter = new QFilter("interview", "=", interviewId);
        DynamicObject interviewControl = MMDataHelper.queryOne("id,number,interview,modifier,modifytime", new QFilter[]{qFilter});

        if (interviewControl == null) {
            return;
        }

        long currUserId = RequestContext.get().getCurrUserId();
        Date currentTime = new Date();

        interviewControl.set("modifier", currUserId);
        interviewControl.set("modifytime", currentTime);
        MMDataHelper.updateOne(interviewControl);
    }

    /**
     * Moves the session to the next question. One update replaces the current question, its QA
     * record, the sequence value and both index counters, while questiontotal, status and times
     * stay as loaded.
     */
    public void updateInterviewSessionQuestion(Long interviewId, long newQuestionId, long newQaRecordId, String newSeq, int questionIndex, int folQuestionIndex) {
        HRBaseServiceHelper mmdataHelper = new HRBaseServiceHelper("recru_edu_intvsession");

        QFilter qFilter = new QFilter("interview", "=", interviewId);
        DynamicObject interviewSession = mmdataHelper.queryOne("id,number,interview,sessionseq,starttime,endtime,sessionstatus,curquestion,qarecord,questionindex,folquestionindex,questiontotal,reportstatus,modifier,modifytime", new QFilter[]{qFilter});

        interviewSession.set("interview", interviewId);
        interviewSession.set("curquestion", newQuestionId);
        interviewSession.set("qarecord", newQaRecordId);
        interviewSession.set("sessionseq", newSeq);
        interviewSession.set("questionindex", questionIndex);
        interviewSession.set("folquestionindex", folQuestionIndex);

        mmdataHelper.updateOne(interviewSession);
    }


    /**
     * Returns the session with only the listed fields loaded, so callers can read nothing outside
     * that list.
     */
    public DynamicObject getInterviewSession(Long interviewId) {
        HRBaseServiceHelper MMDataHelper = new HRBaseServiceHelper("recru_edu_intvsession");
        QFilter qFilter = new QFilter("interview", "=", interviewId);
        DynamicObject interviewSession = MMDataHelper.queryOne("id,number,interview,sessionseq,starttime,endtime,sessionstatus,curquestion,qarecord,questionindex,folquestionindex,questiontotal,reportstatus,modifier,modifytime", new QFilter[]{qFilter});

        return interviewSession;
    }


    /**
     * Writes back a session object the caller built or loaded as it is, without stamping modifier
     * or modifytime.
     */
    public void saveInterviewSession(DynamicObject interviewSession) {
        HRBaseServiceHelper MMDataHelper = new HRBaseServiceHelper("recru_edu_intvsession");
        MMDataHelper.saveOne(interviewSession);
    }


    /**
     * Appends one row to the session's logentry collection with the current time and the caller's
     * sequence, status and description. The record is loaded with its logentry fields, so addNew
     * places the new row after the existing rows before the whole record is written back.
     */
    public void recordInterviewSessionLog(Long interviewId, String seq, String interviewStatus, String desc) {
        HRBaseServiceHelper MMDataHelper = new HRBaseServiceHelper("recru_edu_intvsession");
        QFilter qFilter = new QFilter("interview", "=", interviewId);
        DynamicObject interviewSession = MMDataHelper.queryOne("id,number,interview,logentry.sessiontime,logentry.requestseq,logentry.intvstatus,logentry.logdesc", new QFilter[]{qFilter});

        if (interviewSession == null) {
            return;
        }


        Date currentTime = new Date();

        DynamicObjectCollection logEntry = interviewSession.getDynamicObjectCollection("logentry");
        DynamicObject newRow = logEntry.addNew();
        newRow.set("sessiontime", currentTime);
        newRow.set("requestseq", seq);
        newRow.set("intvstatus", interviewStatus);
        newRow.set("logdesc", desc);

        MMDataHelper.updateOne(interviewSession);

    }
}
