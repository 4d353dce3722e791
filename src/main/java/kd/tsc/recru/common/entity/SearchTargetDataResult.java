/*
 * One hit of a knowledge-base vector search, parsed by fastjson from the vectorSearch reply
 * ({"score": ..., "data": {...}}). data holds the stored knowledge record (businessId, label, ...);
 * score is the similarity, replaced by the rerank score when the results are reranked.
 */
package kd.tsc.recru.common.entity;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 知识库检索结果
 */
public class SearchTargetDataResult {
    private BigDecimal score;
    private Map<String, Object> data;

    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
