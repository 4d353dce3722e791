/*
 * Runs candidate-to-job matching for one chat session and builds the chat reply that shows the
 * ranked candidates. pjMatch first waits for resume parsing and then calls pjMatchProcess. That
 * method fills the weight and label placeholders of the orchestration node's think text and picks
 * the top-scored resumes from the knowledge service. A prompt model grades those resumes, and the
 * method then filters, sorts, marks and saves them. constructResult groups the result by channel
 * type into a text block plus a candidate block. repeatMatch checks the remaining invitation quota
 * and moves the session back to the matching node.
 */
package kd.tsc.recru.business.application.pjmatch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.tsc.recru.business.application.chat.OrchestrationApp;
import kd.tsc.recru.business.application.chat.RecruitChatApp;
import kd.tsc.recru.business.application.interview.InterviewManageApp;
import kd.tsc.recru.business.application.position.PositionApp;
import kd.tsc.recru.business.domain.channel.ChannelService;
import kd.tsc.recru.business.domain.chat.InterviewSummaryService;
import kd.tsc.recru.business.domain.chat.OrchestrationService;
import kd.tsc.recru.business.domain.chat.SessionHistoryService;
import kd.tsc.recru.business.domain.config.PjConfigService;
import kd.tsc.recru.business.domain.interview.InterviewManageService;
import kd.tsc.recru.business.domain.pjmatch.Knowledge.KnowledgeService;
import kd.tsc.recru.business.domain.pjmatch.PJMatchResultService;
import kd.tsc.recru.business.domain.position.PositionKnowledgeMappingService;
import kd.tsc.recru.business.domain.position.PositionService;
import kd.tsc.recru.business.domain.resume.ResumeService;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.business.infra.util.LLMJsonUtils;
import kd.tsc.recru.common.dto.PositionSelectPersonRuleConfigDto;
import kd.tsc.recru.common.entity.SearchTargetDataResult;
import kd.tsc.recru.common.enums.summary.InterviewSummaryEnum;

public class PJMatchApp {

    /**
     * Shared by every static method here; the whole class is stateless apart from this logger.
     */
    private static final Log log = LogFactory.getLog(PJMatchApp.class);

    /**
     * Returns a map with "think" (the filled thinking text) and "pjResult" (the list of message
     * blocks from constructResult); the summary counters are updated afterwards on another thread.
     */
    public static Map<String, Object> pjMatch(String session) {
        log.info("pjMatch start ");
        ResumeService resumeService = new ResumeService();
        // Polls the parse state once per second for up to 60 seconds; whether parsing finished,
        // timed out or threw, matching still continues on the next line.
        waitUntil(resumeService::isParseFinishBySessionId, session, 60_000, 1_000);
        log.info("pjMatch real start ");
        Map<String, Object> rankMap = pjMatchProcess(session);

        // The counters run asynchronously, so the caller gets rankMap without waiting for them;
        // the outer count is derived, for example 12 total and 5 inner give 7 outer.
        ThreadPools.executeOnce("summaryMatch", () -> {
            //统计匹配简历数量-完成匹配后才直接赋值的值
            int totalResumeCount = resumeService.getTotalResumeCount();
            int innerResumeCount = resumeService.getInnerResumeCount();
            InterviewSummaryService.getInstance().addInterviewSummaryCount(session, InterviewSummaryEnum.MATCHE_COUNT, totalResumeCount);
            InterviewSummaryService.getInstance().addInterviewSummaryCount(session, InterviewSummaryEnum.INNER_COUNT, innerResumeCount);
            InterviewSummaryService.getInstance().addInterviewSummaryCount(session, InterviewSummaryEnum.OUTER_COUNT, totalResumeCount - innerResumeCount);
            return;
        });

        return rankMap;
    }

    /**
     * Every exit path fills both "think" and "pjResult", so callers can always read both keys; an
     * empty candidate list turns into the "no suitable candidate" text block.
     */
    private static Map<String, Object> pjMatchProcess(String session) {
        Map<String, Object> constructMap = new HashMap<>();
        DynamicObject position = PositionService.getBySession(session);
        // Maps a channel id to its utility codes; matching runs only if some channel's list
        // contains "C".
        Map<Long, List<String>> needExecuteChannel = SessionHistoryService.getNeedExecuteChannel(session);
        DynamicObject pjMatchNode = OrchestrationService.getPjMatchNode();
        // The think text carries the placeholders {percent1}..{percent4} and {label}, which every
        // path below must replace.
        String think = pjMatchNode.getString("think_tag");
        if (null == position) {
            log.warn("pjMatch getBySession session {} is empty ", session);
            // With no position, random-style weights from createFateWeight fill the percent
            // placeholders and the label placeholder is cleared.
            think = appendThink(createFateWeight(think), null);
            constructMap.put("think", think);
            constructMap.put("pjResult", constructResult(new ArrayList<>(), session));
            return constructMap;
        }

        List<Map<String, Object>> rankList = new ArrayList<>();

        // If no channel asks for "C", the else below fills the think text's placeholders, and
        // rankList stays empty, so the method returns through the empty-result branch.
        if (needExecuteChannel.values()
            .stream()
            .anyMatch((channelUtilityList) -> channelUtilityList.contains("C"))) {
            // The returned JSON is expected to hold a "jd" object, sent to the model, and a
            // "weight" object, used for the four percent placeholders.
            JSONObject jdModelJson = PositionApp.getPositionFromDbOrSessionHistory(session);
            if (null == jdModelJson) {
                log.warn("pjMatch handleInternalRecruitmentJdByModel fail by session {}", session);
                think = appendThink(createFateWeight(think), position);
                constructMap.put("think", think);
                constructMap.put("pjResult", constructResult(new ArrayList<>(), session));
                return constructMap;
            }
            JSONObject jdJson = jdModelJson.getJSONObject("jd");
            JSONObject weightJson = jdModelJson.getJSONObject("weight");
            // Each weight value is inserted as stored, so it is expected to carry its own percent
            // sign; a missing key becomes "0%".
            think = think.replace("{percent1}", weightJson.getString("knowledge") == null ? "0%" : weightJson.getString("knowledge"))
                    .replace("{percent2}", weightJson.getString("skill") == null ? "0%" : weightJson.getString("skill"))
                    .replace("{percent3}", weightJson.getString("ability") == null ? "0%" : weightJson.getString("ability"))
                    .replace("{percent4}", weightJson.getString("experience") == null ? "0%" : weightJson.getString("experience"));
            think = appendThink(think, position);
            // Yields at most 30 resume ids with scores, highest first; getResumeInfo turns them
            // into detail maps.
            Map<Long, BigDecimal> matchResultMap = handleExternalRecruitment(session);
            List<Map<String, Object>> matchResultDetailList = ResumeService.getResumeInfo(matchResultMap);
            if (!matchResultDetailList.isEmpty() && !needExecuteChannel.isEmpty()) {
                // Drops whole channel types whose channel was not asked to run "C", before the
                // model is called, so those resumes are never sent to it.
                removeNotShowResult(needExecuteChannel, matchResultDetailList);
            }
            rankList.addAll(handleInternalRecruitmentByModelRank(matchResultDetailList, jdJson.toJSONString()));
        } else {
            think = appendThink(createFateWeight(think), position);
        }
        log.info("pjMatch handleExternalRecruitment size {} ", rankList.size());
        if (rankList.isEmpty()) {
            log.warn("pjMatch fail by handleInternalRecruitmentByModelRank result emtpy");
            constructMap.put("think", think);
            constructMap.put("pjResult", constructResult(rankList, session));
            return constructMap;
        }
        // Order matters: showMatchList first drops grades hidden by configuration, then sorting,
        // then invitation marking, and only then is the list cut to the configured show count.
        rankList = showMatchList(rankList);
        sortMatchResult(rankList);
        markInvitedCandidate(session, rankList);
        long aiPositionId = position.getLong("id");
        // subList is a view of rankList, so the saved rows and the reply share the same map
        // objects, including the "invited" and "matchName" entries.
        List<Map<String, Object>> showResultList = rankList.subList(0, Math.min(rankList.size(), PjConfigService.getInstance().getPositionGetPersonShowNum()));
        PJMatchResultService.saveMatchResult(showResultList, session, aiPositionId);
        constructMap.put("think", think);
        constructMap.put("pjResult", constructResult(showResultList, session));
        return constructMap;
    }

    /**
     * Returns a tips-type message map; "success" stays "1" unless a check fails, and then "msg"
     * explains why.
     */
    public static Map<String, Object> repeatMatch(String session) {
        log.info("repeatMatch start ");
        Map<String, Object> result = new HashMap<>();
        result.put("success", "1");
        result.put("msgType", "tips");
        try {
            InterviewManageApp interviewService = new InterviewManageApp();
            interviewService.refreshInterviewStatusBySessionId(session);
            // getLeaveNum receives the result map and may fill it itself; a null tuple ends the
            // call with whatever that method put there.
            Tuple<Long, Long> threeTuple = RecruitChatApp.getLeaveNum(result);
            if (null == threeTuple) {
                return result;
            }
            // item2 holds the remaining invitation count; zero or less stops the rematch with the
            // no-quota message.
            Long left = threeTuple.item2;
            if (left < 1L) {
                result.put("success", "0");
                result.put("msg", ResManager.loadKDString("暂无剩余邀约权益，不支持推荐候选人功能。", "AiRecruitPublishService_9", "tsc-recru-business"));
                return result;
            }
        } catch (Exception e) {
            // Any failure in the status refresh or quota lookup is reported to the caller with the
            // exception text and success "0".
            log.warn("repeatMatch validate is fail by session {}", session, e);
            result.put("msg", e.getMessage());
            result.put("success", "0");
            return result;
        }

        String errorMsg = ResManager.loadKDString("系统异常，请联系系统管理员。", "PJMatchApp_8", "tsc-recru-business");

        long userId = RequestContext.get().getCurrUserId();
        DynamicObject dy = SessionHistoryService.getHistory(userId, session);

        if (null == dy) {
            log.warn("repeatMatch getHistory is null by session {}", session);
            result.put("success", "0");
            result.put("msg", errorMsg);
            return result;

        }
        DynamicObject pjMatchNode = OrchestrationService.getPjMatchNode();
        if (null == pjMatchNode) {
            log.warn("repeatMatch getPjMatchNode is null");
            result.put("success", "0");
            result.put("msg", errorMsg);
            return result;
        }

        //这里需要将数据保存为匹配人才，重置状态
        dy.set("currentnode", pjMatchNode);
        SessionHistoryService.save(dy);
        return result;
    }

    /**
     * Fills {label} with up to three non-empty position labels joined by "、"; for labels a, b, c,
     * d the text gets "a、b、c". A null position or no labels clears the placeholder.
     */
    private static String appendThink(String think, DynamicObject position) {
        if (null == position) {
            think = think.replace("{label}", "");
            return think;
        }
        // Labels come from the position-knowledge mapping rows whose "position" field equals this
        // position's id.
        DynamicObject[] portraitLabels = PositionKnowledgeMappingService.getInstance().queryByFilter("label", new QFilter[]{new QFilter("position", "=", position.getLong("id"))});
        if (null != portraitLabels && portraitLabels.length > 0) {
            List<String> labelList = Arrays.stream(portraitLabels).filter((dynamicObject) -> HRStringUtils.isNotEmpty(dynamicObject.getString("label"))).map((dynamicObject) -> dynamicObject.getString("label")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(labelList)) {
                think = think.replace("{label}", "");
            } else {
                think = think.replace("{label}", String.join("、", labelList.subList(0, Math.min(3, labelList.size()))));
            }
        }

        // Covers the null or empty query result, which the branch above skips, so {label} is never
        // left in the text.
        if (null == portraitLabels || portraitLabels.length == 0) {
            think = think.replace("{label}", "");
        }
        return think;
    }

    /**
     * Sets "invited" to "1" on each ranked entry whose stdRsmId is among the session's interview
     * resume ids; the list is changed in place.
     */
    private static void markInvitedCandidate(String session, List<Map<String, Object>> rankList) {
        InterviewManageService aiRecruitInterviewService = new InterviewManageService();
        List<Long> interviewStdRsmIdListBySession = aiRecruitInterviewService.getInterviewStdRsmIdListBySession(session);
        rankList.forEach(map -> {
            if (map.get("stdRsmId") == null) {
                return;
            }
            // stdRsmId may be stored as a string or a number, so it goes through toString and
            // parseLong before the lookup.
            if (interviewStdRsmIdListBySession.contains(Long.parseLong(map.get("stdRsmId").toString()))) {
                map.put("invited", "1");
            }
        });
    }

    /**
     * Keeps only entries whose model grade (A–D) is switched on in the display rules, and attaches
     * a "matchName" map with the configured label and the rule key as "level".
     */
    private static List<Map<String, Object>> showMatchList(List<Map<String, Object>> matchResultList) {
        List<Map<String, Object>> showResultList = new ArrayList<>();

        Map<String, PositionSelectPersonRuleConfigDto> showResultMap = getShowResultMap();
        matchResultList.forEach(result -> {
            Object matchResultObj = result.get("matchResult");
            // Entries without a grade are dropped here, so every kept entry has "matchResult" set,
            // which sortMatchResult relies on.
            if (null == matchResultObj) {
                return;
            }
            String matchResult = matchResultObj.toString();
            PositionSelectPersonRuleConfigDto dto = showResultMap.get(matchResult);
            if (null == dto) {
                return;
            }
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("label", dto.getMatchName());
            paramMap.put("level", dto.getMatchNameKey());

            result.put("matchName", paramMap);
            showResultList.add(result);
        });
        return showResultList;

    }

    /**
     * Builds a lookup from model grade letter to display rule; rules whose key has no grade
     * mapping, or whose show flag is off, are left out.
     */
    private static Map<String, PositionSelectPersonRuleConfigDto> getShowResultMap() {
        Map<String, PositionSelectPersonRuleConfigDto> showResultMap = new HashMap<>();
        List<PositionSelectPersonRuleConfigDto> positionGetPersonShowRule = PjConfigService.getInstance().getPositionGetPersonShowRule();
        positionGetPersonShowRule.forEach(dto -> {
            Boolean show = dto.getShow();
            String matchNameKey = dto.getMatchNameKey();
            String matchNameModelKey = matchMapping(matchNameKey);
            if (HRStringUtils.isBlank(matchNameModelKey)) {
                return;
            }
            if (show) {
                // If two shown rules map to the same letter, the later one in the config list
                // replaces the earlier one.
                showResultMap.put(matchNameModelKey, dto);
            }
        });
        return showResultMap;
    }


    /**
     * Translates a configured match key into the grade letter the model returns; any other key
     * gives an empty string, which callers treat as "no mapping".
     */
    private static String matchMapping(String matchKey) {
        switch (matchKey) {
            case "perfect":
                return "A";
            case "relative":
                return "B";
            case "notmatch":
                return "C";
            case "absolutenotmatch":
                return "D";
            default:
                return "";
        }
    }

    /**
     * Removes result entries of a channel type when none of the executed channels of the matching
     * kind asked for "C"; the list is changed in place.
     */
    private static void removeNotShowResult(Map<Long, List<String>> needExecuteChannel, List<Map<String, Object>> matchResultDetailList) {
        //此时此刻说明执行了某些渠道，在这里统一判断一下
        Set<Long> channelIdSet = needExecuteChannel.keySet();
        List<DynamicObject> channelList = ChannelService.getById(Lists.newArrayList(channelIdSet));
        //如果A放弃了，将这个渠道不返回前端
        boolean contain = channelList.stream().
            filter((dynamicObject) -> dynamicObject != null && (!HRStringUtils.isBlank(dynamicObject.getString("channeltype")) & !HRStringUtils.isBlank(dynamicObject.getString("utility")))).
            anyMatch((dynamicObject) -> "A".equals(dynamicObject.getString("channeltype")) && dynamicObject.getString("utility").contains("C"));
        if (!contain) {
            // No type "A" channel asked for matching, so entries with channelType "1020" are taken
            // out.
            matchResultDetailList.removeIf((map) -> {
                return "1020".equals(
                    map.get("channelType")
                );
            });
        }
        //如果B放弃了，将这个渠道不返回前端
        contain = channelList.stream().
            filter((dynamicObject) -> dynamicObject != null && (!HRStringUtils.isBlank(dynamicObject.getString("channeltype")) & !HRStringUtils.isBlank(dynamicObject.getString("utility")))).
            anyMatch((dynamicObject) -> "B".equals(dynamicObject.getString("channeltype")) && dynamicObject.getString("utility").contains("C"));
        if (!contain) {
            // Likewise, without a type "B" channel asking for "C", entries with channelType "1010"
            // are taken out.
            matchResultDetailList.removeIf((map) -> {
                return "1010".equals(
                    map.get("channelType")
                );
            });
        }
    }

    /**
     * Fills the four percent placeholders from OrchestrationApp.splitNumber; for example [40, 30,
     * 20, 10] gives "40%", "30%", "20%" and "10%". Used when no stored weights are available.
     */
    private static String createFateWeight(String think) {
        int[] percents = OrchestrationApp.splitNumber();
        return think.replace("{percent1}", String.valueOf(percents[0]) + "%")
            .replace("{percent2}", String.valueOf(percents[1]) + "%")
            .replace("{percent3}", String.valueOf(percents[2]) + "%")
            .replace("{percent4}", String.valueOf(percents[3]) + "%");
    }

    /**
     * Calls condition until it returns TRUE or timeoutMillis has passed, sleeping intervalMillis
     * between calls. It returns silently on timeout and returns at once if condition throws, so
     * callers cannot tell success from timeout.
     */
    public static <T> void waitUntil(Function<T, Boolean> condition, T input, long timeoutMillis, long intervalMillis) {
        long start = System.currentTimeMillis();
        // With a 60000 ms timeout and a 1000 ms interval the condition is checked about 60 times.
        while (System.currentTimeMillis() - start < timeoutMillis) {
            try {
                Boolean result = condition.apply(input);
                if (Boolean.TRUE.equals(result)) {
                    return;
                }
            } catch (Exception e) {
                log.warn("waitUntil wait error ", e);
                return;
            }
            try {
                Thread.sleep(intervalMillis);
            } catch (InterruptedException ie) {
                log.warn("waitUntil sleep error ", ie);
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Looks up fit results for the session's position, scores each resume id across dimensions,
     * and keeps the 30 highest scores.
     */
    private static Map<Long, BigDecimal> handleExternalRecruitment(String session) {
        log.info("pjMatch outer channel ");
        DynamicObject position = PositionService.getBySession(session);
        Map<String, List<SearchTargetDataResult>> fitResultList = KnowledgeService.getInstance().getFitResultMap(position, "recru_ai_position");
        Map<Long, BigDecimal> matchResultMap = KnowledgeService.getInstance().calculateDimensionScore(fitResultList, "1");
        // Sorting by score, descending, and collecting into a LinkedHashMap keeps that order for
        // getResumeInfo. Keys are unique, so the merge function never has to choose.
        return matchResultMap.entrySet().stream().sorted(Map.Entry.<Long, BigDecimal>comparingByValue(Comparator.reverseOrder())).limit(30L).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));

    }

    /**
     * Sends the candidates' condensed resumes and the job description to the "experience_rank"
     * prompt. It returns the input maps the model graded, each with "matchResult" and
     * "jobDescription" added and "candidateResume" removed. Every failure returns an empty list.
     */
    private static List<Map<String, Object>> handleInternalRecruitmentByModelRank(List<Map<String, Object>> resultList, String jd) {
        if (CollectionUtils.isEmpty(resultList)) {
            return new ArrayList<>();
        }
        List<Object> list = new ArrayList<>();
        // Each resume is parsed on its own, so a bad resume is logged and skipped without stopping
        // the others.
        resultList.forEach((map) -> tryCatchWrapper(map, (item) -> {
            Object candidateResumeObj = item.get("candidateResume");
            if (null == candidateResumeObj) {
                log.warn("handleInternalRecruitmentByModelRank error candidateResumeObj is null ,stdRsmId {} ", item.get("stdRsmId"));
                return;
            }
            String json = candidateResumeObj.toString();
            JSONObject resumeJson = LLMJsonUtils.parseJson(json);
            if (null == resumeJson) {
                log.warn("handleInternalRecruitmentByModelRank error candidateResumeObj parseJson is null ,stdRsmId {} ", item.get("stdRsmId"));
                return;
            }
            // The id put into each resume JSON is the stdRsmId, which the model is expected to
            // echo back as "id" so its answers can be joined to the input maps.
            resumeJson.put("id", item.get("stdRsmId"));
            list.add(resumeJson);

        }, (e1) -> log.warn("handleInternalRecruitmentByModelRank error ", e1)));

        if (list.isEmpty()) {
            log.warn("handleInternalRecruitmentByModelRank by get condensedresume empty ");
            return new ArrayList<>();
        }

        long experienceRankPromptId = AIPromptService.getPromptId("experience_rank");

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("empd", JSONArray.toJSONString(list));
        paramMap.put("jd", jd);
        Map<String, Object> resultMap = AIPromptService.dealSyncGPTResult2(experienceRankPromptId, null, paramMap);
        // A failed or empty model call ends ranking with no candidates.
        if (resultMap.isEmpty() || !((Boolean) resultMap.get("success"))) {
            log.warn("handleInternalRecruitmentByModelRank by iRecruitPromptService.dealSyncGPTResult2 result fail {} ", JSONObject.toJSONString(resultMap));
            return new ArrayList<>();
        }
        Object dataObj = resultMap.get("data");
        if (null == dataObj) {
            log.warn("handleInternalRecruitmentByModelRank by iRecruitPromptService.dealSyncGPTResult2 result data  fail {} ", JSONObject.toJSONString(resultMap));
            return new ArrayList<>();
        }
        List<Map<String, Object>> suitMatchResultList = new ArrayList<>();

        try {
            JSONArray matchArray = null;
            // The model data may come back as raw text to parse or as an already parsed array; any
            // other type leaves matchArray null.
            if (dataObj instanceof String) {
                matchArray = LLMJsonUtils.parseJsonArray((String) dataObj);
            } else if (dataObj instanceof JSONArray) {
                matchArray = (JSONArray) dataObj;
            }
            if (null == matchArray) {
                log.warn("handleInternalRecruitmentByModelRank by iRecruitPromptService.parseJsonArray result data to array fail {} ", dataObj);
                return new ArrayList<>();
            }
            matchArray.forEach((matchObject) -> {

                log.info("handleInternalRecruitmentByModelRank matchObject {}", matchObject);
                JSONObject matchJson = null;

                // Array elements may likewise be JSON text or objects; elements that are neither
                // are logged and skipped.
                if (matchObject instanceof String) {
                    matchJson = LLMJsonUtils.parseJson((String) matchObject);
                } else if (matchObject instanceof JSONObject) {
                    matchJson = (JSONObject) matchObject;
                }
                if (null == matchJson) {
                    log.warn("handleInternalRecruitmentByModelRank by parseJson result data to array fail {} ", dataObj);
                    return;
                }
                String matchStdRsmId = matchJson.getString("id");
                String matchResult = matchJson.getString("result");
                String reason = matchJson.getString("resultre");
                // An element needs both an id and a grade; without them it is ignored and the rest
                // still count.
                if (HRStringUtils.isBlank(matchStdRsmId) || HRStringUtils.isBlank(matchResult)) {
                    log.warn("handleInternalRecruitmentByModelRank matchObject json empty {}", matchJson.toJSONString());
                    return;
                }
                // The reason is cut to its first 70 characters for display; for example a
                // 120-character reason keeps only characters 0–69.
                String jobDescription = reason != null && reason.length() > 70 ? reason.substring(0, 70) : reason;

                // The id is a String, so only input maps whose stdRsmId equals that string are
                // joined. A map is added once per matching model element, and output order follows
                // the model's order.
                resultList.forEach((map) -> {
                    Object stdRsmId = map.get("stdRsmId");
                    if (matchStdRsmId.equals(stdRsmId)) {
                        map.put("matchResult", matchResult);
                        map.put("jobDescription", jobDescription);
                        map.remove("candidateResume");
                        suitMatchResultList.add(map);
                    }

                });
            });
        } catch (Exception e) {
            // An exception anywhere while reading the model output throws away all entries
            // collected so far and returns an empty list.
            log.warn("handleInternalRecruitmentByModelRank by iRecruitPromptService.dealSyncGPTResult2 result data to array fail {} ", JSONObject.toJSONString(resultMap), e);
            return new ArrayList<>();
        }
        return suitMatchResultList;
    }

    /**
     * Sorts in place by grade text ascending, so "A" comes before "B", then by numeric stdRsmId
     * ascending. A null map, grade or id compares as equal.
     */
    private static void sortMatchResult(List<Map<String, Object>> resultList) {

        log.info("sortMatchResult resultList size {}", resultList.size());
        resultList.sort((m1, m2) -> {
            log.info("sortMatchResult m1 {} m2 {}", null == m1 ? null : "notNull", null == m2 ? null : "notNull");
            if (m1 == null || m2 == null) {
                return 0;
            }
            if (m1.get("matchResult") == null || m2.get("matchResult") == null) {
                return 0;
            }
            String r1 = m1.get("matchResult").toString();
            String r2 = m2.get("matchResult").toString();
            int cmp = r1.compareTo(r2);
            if (cmp != 0) return cmp;
            if (m1.get("stdRsmId") == null || m2.get("stdRsmId") == null) {
                return 0;
            }

            long id1 = Long.parseLong(m1.get("stdRsmId").toString());
            long id2 = Long.parseLong(m2.get("stdRsmId").toString());
            return Long.compare(id1, id2);
        });
    }

    /**
     * Always returns a text block first; with candidates it adds a "recommended-candidates" block
     * whose content lists talent pools 1010, 1020 and 1030 in that order.
     */
    private static List<Map<String, Object>> constructResult(List<Map<String, Object>> resultList, String session) {
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, Object> firstMap = new HashMap<>();
        firstMap.put("type", "text");
        if (CollectionUtils.isEmpty(resultList)) {
            firstMap.put("content", ResManager.loadKDString("未匹配到合适候选人，请获取新的候选人简历或者检查后台配置（管理后台-配置中心-匹配方案配置）。", "PJMatchApp_10", "tsc-recru-business"));
            result.add(firstMap);
            return result;
        }

        // Entries without a channelType are not shown in any pool.
        Map<String, List<Map<String, Object>>> groupResult = resultList.stream().filter(map -> map.get("channelType") != null).collect(Collectors.groupingBy(map -> map.get("channelType").toString()));

        firstMap.put("content", ResManager.loadKDString("通过多维度智能人岗匹配引擎进行计算，候选人与职位要求的匹配度排序如下：", "PJMatchApp_0", "tsc-recru-business"));
        result.add(firstMap);

        String employeeTalentPoolName = ResManager.loadKDString("员工人才库", "PJMatchApp_5", "tsc-recru-business");
        String outerTalentPoolName = ResManager.loadKDString("外部人才库", "PJMatchApp_6", "tsc-recru-business");
        String current = ResManager.loadKDString("本次下载简历", "PJMatchApp_7", "tsc-recru-business");
        List<Map<String, Object>> listContent = new ArrayList<>();
        List<Map<String, Object>> currentDownLoadList = new ArrayList<>();
        // currentDownLoadList collects, across all groups, the entries whose "sessionid" equals
        // this session; these also form pool 1030.
        groupResult.forEach((channelType, list) -> {
            Map<String, Object> map1 = new HashMap<>();
            list.forEach((mp) -> {
                Object sessionIdObj = mp.get("sessionid");
                if (null == sessionIdObj) {
                    return;
                }
                if (session.equals(sessionIdObj)) {
                    currentDownLoadList.add(mp);
                }
            });
            if ("1010".equals(channelType)) {
                //外部人才库排除
                list.removeAll(currentDownLoadList);
                if (!list.isEmpty()) {
                    map1.put("talentList", list);
                    map1.put("talentPoolID", channelType);
                    map1.put("talentPoolName", outerTalentPoolName);
                }
            } else if ("1020".equals(channelType)) {
                if (!list.isEmpty()) {
                    map1.put("talentList", list);
                    map1.put("talentPoolID", channelType);
                    map1.put("talentPoolName", employeeTalentPoolName);
                }
            }
            // The sort runs after the list is put into map1, but map1 holds the same list object,
            // so the shown order is still sorted.
            sortMatchResult(list);
            // Channel types other than 1010 and 1020, and pools left empty, add no block.
            if (map1.isEmpty()) {
                return;
            }
            listContent.add(map1);
        });
        //本次下载的也要加入列表
        if (!CollectionUtils.isEmpty(currentDownLoadList)) {
            Map<String, Object> map = new HashMap<>();
            sortMatchResult(currentDownLoadList);
            map.put("talentPoolID", "1030");
            map.put("talentList", currentDownLoadList);
            map.put("talentPoolName", current);
            listContent.add(map);
        }

        // 外部人才库（推荐 外部）、员工人才库（推荐 内部）、本次下载候选人（本次下载简历）。
        listContent.sort(Comparator.comparing(map1 -> Integer.parseInt(map1.get("talentPoolID").toString())));

        Map<String, Object> secondMap = new HashMap<>();
        secondMap.put("type", "recommended-candidates");
        secondMap.put("content", listContent);
        // The frontend block starts enabled with no values selected.
        secondMap.put("globalDisabled", false);
        secondMap.put("values", new ArrayList<>());

        result.add(secondMap);
        return result;
    }

    /**
     * Runs processor on one item and hands any exception to errorHandler, so a loop over many
     * items goes on after a single failure.
     */
    private static <T> void tryCatchWrapper(T item, Consumer<T> processor, Consumer<Exception> errorHandler) {
        try {
            processor.accept(item);
        } catch (Exception e) {
            errorHandler.accept(e);
        }
    }
}
