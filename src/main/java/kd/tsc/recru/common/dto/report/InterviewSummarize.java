/*
 * Summary part of the interview report: the summary text, strengths and weaknesses.
 */
package kd.tsc.recru.common.dto.report;

/**
 * Holds the summary text and two separate beans by reference; both beans are null until set, and
 * nothing links their contents.
 */
public class InterviewSummarize {
    // 总结
    private String summarize;
    // 候选人优势
    private CandidateAdvantage candidateAdvantage;
    // 候选人不足
    private CandidateDisadvantage candidateInsufficient;

    public String getSummarize() {
        return summarize;
    }

    public void setSummarize(String summarize) {
        this.summarize = summarize;
    }

    public CandidateAdvantage getCandidateAdvantage() {
        return candidateAdvantage;
    }

    public void setCandidateAdvantage(CandidateAdvantage candidateAdvantage) {
        this.candidateAdvantage = candidateAdvantage;
    }

    /**
     * The property is named candidateInsufficient although its type is CandidateDisadvantage;
     * mapping by property name uses the name from this getter and setter pair.
     */
    public CandidateDisadvantage getCandidateInsufficient() {
        return candidateInsufficient;
    }

    public void setCandidateInsufficient(CandidateDisadvantage candidateInsufficient) {
        this.candidateInsufficient = candidateInsufficient;
    }
}
