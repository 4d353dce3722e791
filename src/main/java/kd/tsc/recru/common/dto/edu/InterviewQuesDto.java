/*
 * One question of a mock interview with its index, status, text and type, and the optional
 * details the question prompt gives (category, personalisation, resume reference, what to look
 * for, good-answer keywords, follow-up direction). folQuestionIndex marks follow-up questions.
 */
package kd.tsc.recru.common.dto.edu;

import java.util.List;

/**
 * Plain mutable bean with no validation; every field, both lists and isPersonalized included, is
 * null until set.
 */
public class InterviewQuesDto {
    // 题目ID
    private Long id;
    // 面试ID
    private Long interviewId;
    // 题目序号
    private Integer questionIndex;
    // 追问序号
    private Integer folQuestionIndex;
    // 题目状态
    private String questionStatus;
    // 题目内容
    private String questionText;
    // 题目类型
    private String type;
    // 分类
    private String category;
    // 子分类
    private String subCategory;
    // 是否个性化
    private Boolean isPersonalized;
    // 简历引用
    private String resumeReference;
    // 考察重点
    private List<String> evaluationFocus;
    // 优秀回答关键词
    private List<String> goodAnswerKeywords;
    // 追问方向
    private String followUpDirection;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getInterviewId() {
        return interviewId;
    }

    public void setInterviewId(Long interviewId) {
        this.interviewId = interviewId;
    }

    /**
     * questionIndex and folQuestionIndex are boxed Integers, so either may be null; unboxing a
     * null one into an int throws a NullPointerException.
     */
    public Integer getQuestionIndex() {
        return questionIndex;
    }

    public void setQuestionIndex(Integer questionIndex) {
        this.questionIndex = questionIndex;
    }

    public Integer getFolQuestionIndex() {
        return folQuestionIndex;
    }

    public void setFolQuestionIndex(Integer folQuestionIndex) {
        this.folQuestionIndex = folQuestionIndex;
    }

    /**
     * questionStatus is stored as whatever text is given; nothing here limits it to a set of
     * codes.
     */
    public String getQuestionStatus() {
        return questionStatus;
    }

    public void setQuestionStatus(String questionStatus) {
        this.questionStatus = questionStatus;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    /**
     * type is a free-text String; no check restricts it to known values.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    /**
     * isPersonalized is a boxed Boolean with three states, TRUE, FALSE and null when unset, so a
     * test such as if (q.getIsPersonalized()) throws a NullPointerException on null; under
     * JavaBeans naming this getter and setter pair gives the property the name isPersonalized.
     */
    public Boolean getIsPersonalized() {
        return isPersonalized;
    }

    public void setIsPersonalized(Boolean isPersonalized) {
        this.isPersonalized = isPersonalized;
    }

    public String getResumeReference() {
        return resumeReference;
    }

    public void setResumeReference(String resumeReference) {
        this.resumeReference = resumeReference;
    }

    /**
     * Returns the stored list itself, not a copy, so edits through the result change this
     * question; null means no focus points were set, which differs from an empty list.
     */
    public List<String> getEvaluationFocus() {
        return evaluationFocus;
    }

    public void setEvaluationFocus(List<String> evaluationFocus) {
        this.evaluationFocus = evaluationFocus;
    }

    public List<String> getGoodAnswerKeywords() {
        return goodAnswerKeywords;
    }

    /**
     * The setter keeps the caller's list reference, so later changes to that list show through
     * this DTO.
     */
    public void setGoodAnswerKeywords(List<String> goodAnswerKeywords) {
        this.goodAnswerKeywords = goodAnswerKeywords;
    }

    public String getFollowUpDirection() {
        return followUpDirection;
    }

    public void setFollowUpDirection(String followUpDirection) {
        this.followUpDirection = followUpDirection;
    }
}
