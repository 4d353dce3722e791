/*
 * Reads and writes the questions of an AI interview, each keyed by interview id, a main
 * questionindex, a folquestionindex and a type code. Callers pick the next pending question with
 * getFirstQuestion or getNextQuestion and mark progress with updateQuestionStatus. Follow-ups are
 * added with addNewQuestion, and generated questions come in as parameter maps through
 * createAndSaveInterviewQuestion, which fills a DTO and passes it to save.
 * deleteQuestionAndQARecord removes questions together with their answer records in the QA record
 * entity. Instance methods build their own helper per call, while the static methods share one
 * static helper.
 */
package kd.tsc.recru.business.domain.edu.interview;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.common.dto.edu.InterviewQuesDto;
import kd.tsc.recru.common.enums.aiinterview.PreQuestionStatusEnum;

public class InterviewQuestionService {
    private static final Log LOG = LogFactory.getLog(InterviewQuestionService.class);
    /**
     * Shared by the static save path. It is created once when the class loads, while instance
     * methods build a new helper on each call.
     */
    private static final HRBaseServiceHelper QUESTION_SERVICE_HELPER = new HRBaseServiceHelper("recru_edu_question");

    /**
     * Counts every question row of the interview, whatever its type or status, by loading the full
     * list.
     */
    public int getQuestionCount(long interviewId) {
        DynamicObject[] questionList = getQuestionList(interviewId);
        return questionList.length;
    }

    public DynamicObject[] getQuestionList(long interviewId) {
        HRBaseServiceHelper questionHelper = new HRBaseServiceHelper("recru_edu_question");
        DynamicObject[] questionList = questionHelper.query("interview,questionindex,folquestionindex,questiontext,type,questionstatus",
                new QFilter[]{new QFilter("interview", QCP.equals, interviewId)});
        return questionList;
    }

    public DynamicObject getQuestionById(long pkId) {
        HRBaseServiceHelper questionHelper = new HRBaseServiceHelper("recru_edu_question");
        DynamicObject question = questionHelper.queryOne("interview,questionindex,folquestionindex,questiontext,type,questionstatus,followupdirection",
                new QFilter[]{
                new QFilter("id", QCP.equals, pkId),
        });
        return question;
    }

    /**
     * The type "10" filter means rows of other types with the same questionindex, such as those
     * created by addNewQuestion, are never returned here.
     */
    public DynamicObject getQuestionByIndex(long interviewId, String questionIndex) {
        HRBaseServiceHelper questionHelper = new HRBaseServiceHelper("recru_edu_question");
        DynamicObject question = questionHelper.queryOne("interview,questionindex,folquestionindex,questiontext,type,questionstatus",
                new QFilter[]{
                        new QFilter("interview", QCP.equals, interviewId),
                new QFilter("questionindex", QCP.equals, questionIndex),
                new QFilter("type", QCP.equals, "10")
        });
        return question;
    }


    /**
     * A question is selected only if interview, index and type all match. Its id is collected
     * first so the answer records linked to it through the "question" field can be deleted after
     * the questions themselves.
     */
    public void deleteQuestionAndQARecord(long interviewId, String questionIndex, String type) {
        HRBaseServiceHelper questionHelper = new HRBaseServiceHelper("recru_edu_question");
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("recru_edu_qarecord");
        DynamicObject[] questions = questionHelper.query("id",
                new QFilter[]{
                        new QFilter("interview", QCP.equals, interviewId),
                        new QFilter("questionindex", QCP.equals, questionIndex),
                        new QFilter("type", QCP.equals, type)
        });

        List<Long> questionIds = Arrays.stream(questions).map(question -> question.getLong("id")).collect(Collectors.toList());

        questionHelper.deleteByFilter(new QFilter[]{new QFilter("id", QCP.in, questionIds)});
        recordHelper.deleteByFilter(new QFilter[]{new QFilter("question", QCP.in, questionIds)});
    }

    /**
     * Returns the pending question of any type that has the lowest questionindex, or null when
     * none is pending.
     */
    public DynamicObject getFirstQuestion(long interviewId) {
        HRBaseServiceHelper questionHelper = new HRBaseServiceHelper("recru_edu_question");
        DynamicObject[] questionList = questionHelper.query("interview,questionindex,folquestionindex,questiontext,type,questionstatus",
                new QFilter[]{
                        new QFilter("interview", QCP.equals, interviewId),
                        new QFilter("questionstatus", QCP.equals, PreQuestionStatusEnum.PENDING.getCode()),
                },
                "questionindex asc");
        if(questionList.length > 0) {
            return questionList[0];
        }
        return null;
    }

    /**
     * Only types "10" and "30" count, so type "20" rows from addNewQuestion are skipped. Example:
     * with 3 pending rows the first is returned and isLastQuestion is false; with 1 it is true;
     * with 0 there is no "question" key and isLastQuestion is false.
     */
    public Map<String, Object> getNextQuestion(long interviewId) {
        Map<String, Object> result = new HashMap<>(16);
        HRBaseServiceHelper questionHelper = new HRBaseServiceHelper("recru_edu_question");
        // 根据问题类型和问题状态来判断是否有下一个问题
        List<String> type = Arrays.asList("10", "30");
        DynamicObject[] questionList = questionHelper.query("interview,questionindex,folquestionindex,questiontext,type,questionstatus",
                new QFilter[]{
                        new QFilter("interview", QCP.equals, interviewId),
                        new QFilter("type", QCP.in, type),
                        new QFilter("questionstatus", QCP.equals, PreQuestionStatusEnum.PENDING.getCode()),
                },
                "questionindex asc");
        if(questionList.length > 0) {
            result.put("question", questionList[0]);
        }

        if(questionList.length == 1) {
            result.put("isLastQuestion", true);
        } else {
            result.put("isLastQuestion", false);
        }


        return result;
    }

    /**
     * 更新问题状态
     * @param questionId 主键id
     * @param status 状态
     */
    public void updateQuestionStatus(long questionId, String status) {
        HRBaseServiceHelper questionHelper = new HRBaseServiceHelper("recru_edu_question");
        // Only the three fields written below are loaded. An unknown id returns silently with
        // nothing saved.
        DynamicObject question = questionHelper.queryOne("questionstatus,modifier,modifytime", questionId);
        if(question == null) {
            return;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        question.set("questionstatus", status);
        question.set("modifier", currUserId);
        question.set("modifytime", date);
        questionHelper.saveOne(question);
    }

    /**
     * 新增Question
     * @param interviewId ai面试Id
     * @param questionIndex 主问题序号
     * @param folQuestionIndex 追问问题序号
     * @param questionText 问题
     */
    public long addNewQuestion(Long interviewId, int questionIndex, int folQuestionIndex, String questionText) {
        // Always creates a pending row of type "20" with status "10" and sets no org.
        // folQuestionIndex tells it apart from the main question that shares its questionIndex.
        // The returned id is read after saveOne.
        HRBaseServiceHelper questionHelper = new HRBaseServiceHelper("recru_edu_question");
        long id = ID.genLongId();
        long currUserId = RequestContext.get().getCurrUserId();
        Date time = new Date();
        DynamicObject question = questionHelper.generateEmptyDynamicObject();
        question.set("number", String.valueOf(id));
        question.set("name", String.valueOf(id));
        question.set("status", "C");
        question.set("enable", 1);
        question.set("creator", currUserId);
        question.set("createtime", time);
        question.set("modifier", currUserId);
        question.set("modifytime", time);
        question.set("questionindex", questionIndex);
        question.set("folquestionindex", folQuestionIndex);
        question.set("questionstatus", "10");
        question.set("questiontext", questionText);
        question.set("type", "20");
        question.set("interview", interviewId);
        questionHelper.saveOne(question);
        return question.getLong("id");
    }



    /**
     * The DTO's id is reused when present, otherwise a new one is generated. number and name each
     * take a separate System.nanoTime() call, so the two can differ. Creator and org come from the
     * request context, and modifier and modifytime are not set.
     */
    public static void save(InterviewQuesDto interviewQuesDto) {
        LOG.info("save interviewQues info:{}", JSON.toJSONString(interviewQuesDto));
        DynamicObject interviewQuesDy =  QUESTION_SERVICE_HELPER.generateEmptyDynamicObject();
        Long interviewQuesId = interviewQuesDto.getId();
        if(interviewQuesId == null) {
            interviewQuesId = ID.genLongId();
        }
        interviewQuesDy.set("id", interviewQuesId);
        interviewQuesDy.set("number", String.valueOf(System.nanoTime()));
        interviewQuesDy.set("name", String.valueOf(System.nanoTime()));
        interviewQuesDy.set("enable", "1");
        interviewQuesDy.set("status", "C");
        interviewQuesDy.set("org", RequestContext.get().getOrgId());
        interviewQuesDy.set("creator", RequestContext.get().getCurrUserId());
        interviewQuesDy.set("createtime", new Date());

        interviewQuesDy.set("interview", interviewQuesDto.getInterviewId());
        interviewQuesDy.set("questionindex", interviewQuesDto.getQuestionIndex());
        interviewQuesDy.set("folquestionindex", interviewQuesDto.getFolQuestionIndex());
        interviewQuesDy.set("questionstatus", interviewQuesDto.getQuestionStatus());
        interviewQuesDy.set("questiontext", interviewQuesDto.getQuestionText());
        interviewQuesDy.set("type", interviewQuesDto.getType());
        interviewQuesDy.set("category", interviewQuesDto.getCategory());
        interviewQuesDy.set("subcategory", interviewQuesDto.getSubCategory());
        interviewQuesDy.set("ispersonalized", interviewQuesDto.getIsPersonalized());
        interviewQuesDy.set("resumereference", interviewQuesDto.getResumeReference());
        interviewQuesDy.set("evaluationfocus", interviewQuesDto.getEvaluationFocus());
        interviewQuesDy.set("goodanswerkeywords", interviewQuesDto.getGoodAnswerKeywords());
        interviewQuesDy.set("followupdirection", interviewQuesDto.getFollowUpDirection());

        QUESTION_SERVICE_HELPER.saveOne(interviewQuesDy);
        LOG.info("save interviewQues info:{}", interviewQuesDy.toString());
    }

    public static void createAndSaveInterviewQuestion(long interviewId,
                                                       Map<String, Object> questionParams) {
        LOG.info("createAndSaveInterviewQuestion. interviewId:{},questionParams:{}", interviewId, questionParams);
        // questionIndex must be present as an Integer, because a missing value throws
        // NullPointerException on unboxing and another type throws ClassCastException. The other
        // values only need to be null or of the cast type.
        int questionIndex = (int) questionParams.get("questionIndex");
        String questionStatus = (String) questionParams.get("questionStatus");
        String questionText = (String) questionParams.get("questionText");
        String type = (String) questionParams.get("type");
        String category = (String) questionParams.get("category");
        String subCategory = (String) questionParams.get("subCategory");
        Boolean isPersonalized = (Boolean) questionParams.get("isPersonalized");
        String resumeReference = (String) questionParams.get("resumeReference");
        List<String> evaluationFocus = (List<String>) questionParams.get("evaluationFocus");
        List<String> goodAnswerKeywords = (List<String>) questionParams.get("goodAnswerKeywords");
        String followUpDirection = (String) questionParams.get("followUpDirection");

        // Neither the id nor folQuestionIndex is set here, so save always generates a new id for
        // the row.
        InterviewQuesDto interviewQuesDto = new InterviewQuesDto();
        interviewQuesDto.setQuestionIndex(questionIndex);
        interviewQuesDto.setQuestionStatus(questionStatus);
        interviewQuesDto.setQuestionText(questionText);
        interviewQuesDto.setType(type);
        interviewQuesDto.setInterviewId(interviewId);

        // Each optional value is copied only when present, so a missing key leaves that DTO field
        // at its default.
        if(category != null) {
            interviewQuesDto.setCategory(category);
        }

        if(subCategory != null) {
            interviewQuesDto.setSubCategory(subCategory);
        }

        if(isPersonalized != null) {
            interviewQuesDto.setIsPersonalized(isPersonalized);
        }

        if(resumeReference != null) {
            interviewQuesDto.setResumeReference(resumeReference);
        }

        if(evaluationFocus != null) {
            interviewQuesDto.setEvaluationFocus(evaluationFocus);
        }

        if(goodAnswerKeywords != null) {
            interviewQuesDto.setGoodAnswerKeywords(goodAnswerKeywords);
        }

        if(followUpDirection != null) {
            interviewQuesDto.setFollowUpDirection(followUpDirection);
        }

        InterviewQuestionService.save(interviewQuesDto);
    }
}
