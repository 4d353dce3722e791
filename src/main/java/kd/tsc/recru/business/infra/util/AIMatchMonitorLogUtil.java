/*
 * Keeps one AI-match monitor record per request trace id in recru_aimatchmonitor and fills it step
 * by step as a match runs. setName sets the subject, setLabels stores the search labels and a
 * snapshot of the dimension weights, setLabelSearchResult and setLabelRerankResult add one entry
 * row per knowledge hit, and setMatchResult adds one row of total and per-dimension scores per
 * candidate. Every public entry point first checks the monitor switch, then loads the record whose
 * number equals the trace id or builds a new one, changes it, and saves it. The three result
 * writers do their work on a pool thread after setting the same trace id on that thread's context.
 * Query and save failures are logged, not thrown.
 */
package kd.tsc.recru.business.infra.util;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.tsc.recru.common.entity.SearchTargetDataResult;

/**
 * Instances hold nothing but the field list, so each static entry point makes a new instance only
 * to reach the private query and save helpers.
 */
public class AIMatchMonitorLogUtil {

    /**
     * Starting capacity for the id lists and lookup maps built below.
     */
    public static final int INITIAL_CAPACITY = 16;

    private static final Log LOG = LogFactory.getLog(AIMatchMonitorLogUtil.class);

    /**
     * Held by the search and rerank background writers while they load, change and save a record.
     */
    private static final Object RECORD_LOCK = new Object();

    /**
     * Projection passed to queryOne when loading an existing log record: the header fields, the
     * ratio fields and every entry collection that rows are later appended to, so the loaded
     * object carries them for the writers to change and save.
     */
    private final String fields = "name,number,creator,createtime,labels,type,spentryentity.splabel,spentryentity.spdim,spentryentity.spmatch,spentryentity.spknow,ssentryentity.sslabel,ssentryentity.ssdim,ssentryentity.ssmatch,ssentryentity.ssknow,rpentryentity.rplabel,rpentryentity.rpdim,rpentryentity.rpknow,rpentryentity.rpmatch,rsentryentity.rslabel,rsentryentity.rsdim,rsentryentity.rsmatch,rsentryentity.rsknow,expratio,skillratio,majorratio,langratio,mpentryentity.mpstd,mpentryentity.mpres,mpentryentity.mpexpmatch,mpentryentity.mpskillmatch,mpentryentity.mpmajormatch,mpentryentity.mplangmatch,mpentryentity.mplatestexpmatch,msentryentity.msstd,msentryentity.msres,msentryentity.msexpmatch,msentryentity.msskillmatch,msentryentity.msmajormatch,msentryentity.mslangmatch,msentryentity.mslatestexpmatch,latestexpratio,exprsentity.exprsmatch,exprsentity.rspercent,exprsentity.exprsyear,exprsentity.exprsknow,exptotalrsentity.exprstotalscore,exptotalrsentity.exprsscore,exptotalrsentity.exptotalrsposition,exprpentity.exprpmatch,exprpentity.rppercent,exprpentity.exprpyear,exprpentity.exprpknow,exptotalrpentity.exprptotalscore,exptotalrpentity.exprpscore,exptotalrpentity.exptotalrpstd";

    /**
     * 获取各个维度维度的权重
     *
     * @return
     */
    public static Map<String, BigDecimal> getDimensionPercent() {
        // The default evaluation config id is read from a config entry; a blank value becomes "0",
        // and if no recru_pjconfig row has id 0 the query finds nothing and an empty map is
        // returned.
        String configDefaultIdVal = CommonUtils.getValueByConfigNum("pj_config_default");
        if (HRStringUtils.isBlank(configDefaultIdVal)) {
            configDefaultIdVal = "0";
        }
        long configId = Long.parseLong(configDefaultIdVal);
        HRBaseServiceHelper pjConfigHelper = new HRBaseServiceHelper("recru_pjconfig");
        QFilter filter = new QFilter("id", "=", configId);
        // 配置 数据
        DynamicObject[] pjconfigDys = pjConfigHelper.query("entryentity.dimensionkey,entryentity.weight",
                new QFilter[]{filter});
        DynamicObject pjconfigDy = null;
        // Only the first returned config row is used.
        if (pjconfigDys != null && pjconfigDys.length > 0) {
            pjconfigDy = pjconfigDys[0];
        }
        if (null == pjconfigDy) {
            return new HashMap<>();
        }
        // 维度配置
        DynamicObjectCollection dynamicObjectCollection = pjconfigDy.getDynamicObjectCollection("entryentity");
        // An empty map rather than null is returned, so callers can call get per dimension and
        // simply receive null for every weight.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return new HashMap<>();
        }
        Map<String, BigDecimal> resultMap = new HashMap<>();
        dynamicObjectCollection.forEach(row -> {
            String dimensionKey = row.getString("dimensionkey");
            int weight = row.getInt("weight");
            // Weights are stored as whole percentages and turned into fractions with two decimals,
            // rounding half up: weight 35 gives 0.35, weight 7 gives 0.07. If two rows share a
            // dimension key, the later row overwrites the earlier one.
            BigDecimal divide = new BigDecimal(weight).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
            resultMap.put(dimensionKey, divide);
        });
        LOG.info("AIMatchMonitorLogUtil.getDimensionPercent# resultMap is {}", JSON.toJSONString(resultMap));
        return resultMap;
    }

    /**
     * 记录标签，首次记录时同时写入各维度权重
     *
     * @param labels
     * @return 日志编号，未记录时返回 traceId
     */
    public static String setLabels(List<String> labels) {
        // The current request's trace id is both the log record number and the fallback return
        // value.
        String traceId = RequestContext.get().getTraceId();
        LOG.info("AIMatchMonitorLogUtil.setLabels# traceId={},labels={}", traceId, labels);
        // labels must not be null, since isEmpty is called on it. An empty list, or a disabled
        // monitor, returns the trace id without touching the database.
        if (labels.isEmpty()) {
            return traceId;
        }
        AIMatchMonitorLogUtil logUtil = new AIMatchMonitorLogUtil();
        if (!logUtil.isEnableMatchLog()) {
            return traceId;
        }
        // getLogObj returns null only when its query throws; a missing record comes back as a new,
        // unsaved object.
        DynamicObject logObj = logUtil.getLogObj(traceId);
        if (logObj == null) {
            return traceId;
        }
        try {
            String labelStr = logObj.getString("labels");
            // On the first call the record has no labels yet, so the labels and all five dimension
            // weights are written together; a dimension missing from the config leaves its ratio
            // field null.
            if (HRStringUtils.isEmpty(labelStr)) {
                // 获取维度权重配置
                Map<String, BigDecimal> dimensionPercent = getDimensionPercent();
                logObj.set("labels", String.join(",", labels));
                logObj.set("expratio", dimensionPercent.get("experience"));
                logObj.set("skillratio", dimensionPercent.get("skill"));
                logObj.set("majorratio", dimensionPercent.get("major"));
                logObj.set("langratio", dimensionPercent.get("language"));
                logObj.set("latestexpratio", dimensionPercent.get("latestexp"));
            } else {
                // Later calls append the new labels after a comma. If the result would be 2000
                // characters or more, none of the new labels are kept and the old text stays, e.g.
                // 1995 existing characters plus "," plus "abcd" gives 2000 and is dropped. The
                // record is still saved.
                String newLabelStr = labelStr + "," + String.join(",", labels);
                if (newLabelStr.length() < 2000) {
                    logObj.set("labels", newLabelStr);
                }
            }
            logUtil.save(logObj);
        } catch (Exception e) {
            LOG.warn("AIMatchMonitorLogUtil#setLabels error ", e);
        }
        // The number is the trace id, because records are looked up by number equal to the trace
        // id or created with it.
        return logObj.getString("number");
    }

    /**
     * 知识检索结果，存入数据库
     *
     * @param schemaNumber
     * @param currentLabel
     * @param searchResults
     */
    public static void setLabelSearchResult(String traceId, String schemaNumber, String currentLabel,
                                            List<SearchTargetDataResult> searchResults) {
        // The inputs are serialized and logged before the switch is checked, so this logging
        // happens even when monitoring is off.
        LOG.info(
                "AIMatchMonitorLogUtil.setLabelSearchResult# traceId={}, schemaNumber={}, currentLabel={}, searchResults={}",
                traceId, schemaNumber, currentLabel, SerializationUtils.toJsonString(searchResults));
        LOG.info("setLabelSearchResult multi traceId  {}", RequestContext.get().getTraceId());
        AIMatchMonitorLogUtil logUtil = new AIMatchMonitorLogUtil();
        if (!logUtil.isEnableMatchLog()) {
            return;
        }
        // The caller returns before any rows are written. The trace id is passed in and set on the
        // pool thread's context, so getLogObj and createNewData there work on the same record as
        // the caller.
        ThreadPools.executeOnce("AIMatchMonitorLogUtil_setLabelSearchResult", () -> {
            RequestContext context = RequestContext.get();
            context.setTraceId(traceId);
            synchronized (RECORD_LOCK) {
            DynamicObject logObj = logUtil.getLogObj(traceId);
            if (logObj == null) {
                return;
            }
            // 检索的数据的类型是 person 或 position
            String type = logUtil.getTypeSchemeNumber(schemaNumber);
            if (type.equals(Type.POSITION.getCode())) {
                // 岗位知识检索结果
                DynamicObjectCollection spEntry = logObj.getDynamicObjectCollection("spentryentity");
                // The first pass only collects hit ids, so their enabled state can be fetched in
                // one batched lookup instead of one query per hit.
                List<Long> aiStdrsmIdList = new ArrayList<>(INITIAL_CAPACITY);
                for (SearchTargetDataResult searchResult : searchResults) {
                    Map<String, Object> data = searchResult.getData();
                    if (data == null) {
                        // data is null
                        continue;
                    }
                    // Each hit's data must hold an "id" whose text parses as a long; otherwise the
                    // exception ends this background task and nothing is saved.
                    Long stdId = Long.parseLong(data.get("id").toString());
                    aiStdrsmIdList.add(stdId);
                }
                // 此数据是否能够生效
                Map<Long, Boolean> enableResumeDataMap = getEnableResumeDataMap(aiStdrsmIdList);
                // The dimension is looked up from the first enabled hit and reused for every row
                // of this call; if that lookup returns an empty string, the next enabled hit tries
                // again.
                String dim = "";
                for (SearchTargetDataResult searchResult : searchResults) {
                    BigDecimal score = searchResult.getScore();
                    Map<String, Object> data = searchResult.getData();
                    if (data == null) {
                        // data is null
                        continue;
                    }
                    Long stdId = Long.parseLong(data.get("id").toString());
                    Boolean enable = enableResumeDataMap.get(stdId);
                    // 此 id 对应的是否生效
                    if (enable != null && enable) {
                        if (HRStringUtils.isEmpty(dim)) {
                            dim = logUtil.getStdKnowledgeDim(stdId);
                        }
                        DynamicObject newRow = spEntry.addNew();
                        newRow.set("splabel", currentLabel);
                        newRow.set("spdim", dim);
                        // The score is stored as text; a null score becomes the string "null".
                        newRow.set("spmatch", String.valueOf(score));
                        newRow.set("spknow", stdId);
                    }
                }
                logUtil.save(logObj);
            }
            // Person hits are not checked for enabled state: every hit with data gets a row, and
            // its dimension is read from recru_ai_position.
            if (type.equals("person")) {
                // 人员知识检索结果
                DynamicObjectCollection spEntry = logObj.getDynamicObjectCollection("ssentryentity");
                String dim = "";
                for (SearchTargetDataResult searchResult : searchResults) {
                    BigDecimal score = searchResult.getScore();
                    Map<String, Object> data = searchResult.getData();
                    if (data == null) {
                        // data is null
                        continue;
                    }
                    Long stdId = Long.parseLong(data.get("id").toString());
                    if (HRStringUtils.isEmpty(dim)) {
                        dim = logUtil.getPosKnowledgeDim(stdId);
                    }
                    DynamicObject newRow = spEntry.addNew();
                    newRow.set("sslabel", currentLabel);
                    newRow.set("ssdim", dim);
                    newRow.set("ssmatch", String.valueOf(score));
                    newRow.set("ssknow", stdId);
                }
                logUtil.save(logObj);
            }
            }
        });
    }

    /**
     * 默认评价配置是否启用重排
     *
     * @return
     */
    public static Boolean getReRank() {
        // Resolves the default config id the same way as getDimensionPercent; with no matching
        // config, rerank counts as off.
        String configDefaultIdVal = CommonUtils.getValueByConfigNum("pj_config_default");
        if (HRStringUtils.isBlank(configDefaultIdVal)) {
            configDefaultIdVal = "0";
        }
        long configId = Long.parseLong(configDefaultIdVal);
        HRBaseServiceHelper pjConfigHelper = new HRBaseServiceHelper("recru_pjconfig");
        QFilter filter = new QFilter("id", "=", configId);
        // 配置 数据
        DynamicObject[] pjconfigDys = pjConfigHelper.query("reranker", new QFilter[]{filter});
        DynamicObject pjconfigDy = null;
        if (pjconfigDys != null && pjconfigDys.length > 0) {
            pjconfigDy = pjconfigDys[0];
        }
        if (null == pjconfigDy) {
            return false;
        }
        return pjconfigDy.getBoolean("reranker");
    }

    /**
     * 参与重排相关内容，存入数据库
     *
     * @param schemaNumber
     * @param currentLabel
     * @param rerankResults
     */
    public static void setLabelRerankResult(String traceId, String schemaNumber, String currentLabel,
                                            List<SearchTargetDataResult> rerankResults) {
        LOG.info(
                "AIMatchMonitorLogUtil.setLabelRerankResult# traceId={}, schemaNumber={}, currentLabel={}, searchResults={}",
                traceId, schemaNumber, currentLabel, SerializationUtils.toJsonString(rerankResults));
        // Unlike the search writer, this checks the rerank flag on the caller's thread; the
        // record is loaded in the background task. When rerank is off, nothing is recorded.
        AIMatchMonitorLogUtil logUtil = new AIMatchMonitorLogUtil();
        if (!logUtil.isEnableMatchLog()) {
            return;
        }
        boolean isEnableReRank = getReRank();
        if (!isEnableReRank) {
            return;
        }
        // The trace id is restored on the pool thread's context, so its log lines and any lookups
        // there carry the caller's trace id.
        ThreadPools.executeOnce("AIMatchMonitorLogUtil_setLabelRerankResult", () -> {
            RequestContext requestContext = RequestContext.get();
            requestContext.setTraceId(traceId);
            synchronized (RECORD_LOCK) {
            DynamicObject logObj = logUtil.getLogObj(traceId);
            if (logObj == null) {
                return;
            }
            // 检索的数据的类型是 person 或 position
            String type = logUtil.getTypeSchemeNumber(schemaNumber);
            // Same steps as the position search branch, writing to the rp entry: one batched
            // enabled lookup, one dimension reused for every row, and only enabled hits recorded.
            if (type.equals(Type.POSITION.getCode())) {
                // 岗位重排结果
                DynamicObjectCollection spEntry = logObj.getDynamicObjectCollection("rpentryentity");
                String dim = "";
                List<Long> aiStdrsmIdList = new ArrayList<>(INITIAL_CAPACITY);
                for (SearchTargetDataResult result : rerankResults) {
                    Map<String, Object> data = result.getData();
                    if (data == null) {
                        // data is null
                        continue;
                    }
                    Long stdId = Long.parseLong(data.get("id").toString());
                    aiStdrsmIdList.add(stdId);
                }
                // 此数据是否能够生效
                Map<Long, Boolean> enableResumeDataMap = getEnableResumeDataMap(aiStdrsmIdList);
                for (SearchTargetDataResult result : rerankResults) {
                    BigDecimal score = result.getScore();
                    Map<String, Object> data = result.getData();
                    if (data == null) {
                        // data is null
                        continue;
                    }
                    Long stdId = Long.parseLong(data.get("id").toString());
                    Boolean enable = enableResumeDataMap.get(stdId);
                    // 此 id 对应的是否生效
                    if (enable != null && enable) {
                        if (HRStringUtils.isEmpty(dim)) {
                            dim = logUtil.getStdKnowledgeDim(stdId);
                        }
                        DynamicObject newRow = spEntry.addNew();
                        newRow.set("rplabel", currentLabel);
                        newRow.set("rpdim", dim);
                        newRow.set("rpmatch", String.valueOf(score));
                        newRow.set("rpknow", stdId);
                    }
                }
                logUtil.save(logObj);
            }
            // Person rerank rows skip the enabled check, as in the search writer, and take their
            // dimension from recru_ai_position.
            if (type.equals(Type.PERSON.getCode())) {
                // 人员重排结果
                DynamicObjectCollection spEntry = logObj.getDynamicObjectCollection("rsentryentity");
                String dim = "";
                for (SearchTargetDataResult result : rerankResults) {
                    BigDecimal score = result.getScore();
                    Map<String, Object> data = result.getData();
                    if (data == null) {
                        // data is null
                        continue;
                    }
                    Long stdId = Long.parseLong(data.get("id").toString());
                    if (HRStringUtils.isEmpty(dim)) {
                        dim = logUtil.getPosKnowledgeDim(stdId);
                    }
                    DynamicObject newRow = spEntry.addNew();
                    newRow.set("rslabel", currentLabel);
                    newRow.set("rsdim", dim);
                    newRow.set("rsmatch", String.valueOf(score));
                    newRow.set("rsknow", stdId);
                }
                logUtil.save(logObj);
            }
            }
        });
    }

    /**
     * 设置名称
     *
     * @param mainDynamicObject
     */
    public static void setName(DynamicObject mainDynamicObject) {
        // Runs on the caller's thread and finds the record by the current context's trace id, so
        // it must be called within the same request as the other writers for them to share one
        // record.
        AIMatchMonitorLogUtil logUtil = new AIMatchMonitorLogUtil();
        if (!logUtil.isEnableMatchLog()) {
            return;
        }
        DynamicObject logObj = logUtil.getLogObjByTranceId();
        if (logObj == null) {
            return;
        }
        // The entity type name decides the subject: a standard resume marks the log as person; any
        // other entity is treated as a position and also gives its id to aiposition.
        String formId = mainDynamicObject.getDynamicObjectType().getName();
        if ("recru_standardresume".equals(formId)) {
            logObj.set("type", "person");
            logObj.set("stdrsmnumber", mainDynamicObject.getString("number"));
        } else {
            logObj.set("type", "position");
            logObj.set("positionnumber", mainDynamicObject.getString("number"));
            logObj.set("aiposition", mainDynamicObject.getLong("id"));
        }
        String name;
        // fullname is used when the entity declares it; otherwise name is read.
        if (mainDynamicObject.containsProperty("fullname")) {
            name = mainDynamicObject.getString("fullname");
        } else {
            name = mainDynamicObject.getString("name");
        }
        logObj.set("name", name);
        logUtil.save(logObj);
    }

    /**
     * 查询知识库，如果查询出来的类型为 岗位类型，那就直接查人员，反之就直接查岗位
     *
     * @param schemaNumber
     * @return
     */
    private String getTypeSchemeNumber(String schemaNumber) {
        // Looks up the knowledge base by schema number and returns the opposite of its type: a
        // "person" knowledge base gives "position" and any other type gives "person". With no
        // match, an empty string is returned so callers skip writing.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("recru_ai_knowledge");
        DynamicObject config = serviceHelper
                .queryOne("type", new QFilter[]{new QFilter("schemanumber", "=", schemaNumber)});
        if (config == null) {
            // 查询不到对应得知识库
            return "";
        }
        // 如果是 position 类型得知识库，那就直接查 人员知识库，反之
        return config.getString("type").equals("person") ? "position" : "person";
    }

    /**
     * Maps each standard resume id to whether its linked resume's enable value is "1". A null list
     * returns an empty map; ids the query does not return are left out, and callers treat a
     * missing entry as not enabled.
     */
    public static Map<Long, Boolean> getStandardResumeEnableMap(List<Long> standerResumeIdList) {
        // key stander_resume_id value enable
        Map<Long, Boolean> resultMap = new HashMap<>(INITIAL_CAPACITY);
        if (standerResumeIdList == null) {
            return resultMap;
        }
        HRBaseServiceHelper standardResumeHelper = new HRBaseServiceHelper("recru_standardresume");
        QFilter filter = new QFilter("id", "in", standerResumeIdList);
        DynamicObject[] standerResumeDys = standardResumeHelper.query("id,resume.enable", new QFilter[]{filter});
        for (DynamicObject standerResumeDy : standerResumeDys) {
            if (standerResumeDy == null) {
                continue;
            }
            String enable = standerResumeDy.getString("resume.enable");
            long id = standerResumeDy.getLong("id");
            // 1 有效 0 无效
            resultMap.put(id, "1".equals(enable));
        }
        return resultMap;
    }

    /**
     * 记录评分
     *
     * @param fitResultList
     * @param result
     * @param dimScoreMap
     */
    public static void setMatchResult(Map<String, List<SearchTargetDataResult>> fitResultList, Map<Long, BigDecimal> result,
                                      Map<Long, Map<String, BigDecimal>> dimScoreMap) {
        LOG.info("AIMatchMonitorLogUtil.setLabelRerankResult# result={}, dimScoreMap={}",
                SerializationUtils.toJsonString(result), SerializationUtils.toJsonString(dimScoreMap));
        AIMatchMonitorLogUtil logUtil = new AIMatchMonitorLogUtil();
        if (!logUtil.isEnableMatchLog()) {
            return;
        }
        DynamicObject logObj = logUtil.getLogObjByTranceId();
        if (logObj == null) {
            return;
        }
        // The keys of fitResultList are the dimensions this match used; setScore gives 0.00 for
        // any other dimension.
        Set<String> needDimension = fitResultList.keySet();
        // Captured on the caller's thread because the pool thread has its own context, which the
        // task then sets to this id.
        String traceId = RequestContext.get().getTraceId();
        ThreadPools.executeOnce("AIMatchMonitorLogUtil#setMatchResult", () -> {
            RequestContext requestContext = RequestContext.get();
            requestContext.setTraceId(traceId);
            // The type comes from probing the first hit's id in the knowledge tables, not from the
            // record's stored type.
            String type = logUtil.getType(fitResultList);
            LOG.info("AIMatchMonitorLogUtil.setMatchResult# type = {}", type);
            if (type.equals(Type.POSITION.getCode())) {
                // 岗位
                DynamicObjectCollection spEntry = logObj.getDynamicObjectCollection("mpentryentity");
                List<Long> stdIdList = new ArrayList<>(INITIAL_CAPACITY);
                for (Entry<Long, BigDecimal> entry : result.entrySet()) {
                    Long stdId = entry.getKey();
                    stdIdList.add(stdId);
                }
                // Position rows only cover candidates whose standard resume is enabled; each key
                // of result is taken as a standard resume id.
                Map<Long, Boolean> standardResumeEnableMap = getStandardResumeEnableMap(stdIdList);
                for (Entry<Long, BigDecimal> entry : result.entrySet()) {
                    Long stdId = entry.getKey();
                    Boolean enable = standardResumeEnableMap.get(stdId);
                    // 此 id 对应的是否生效
                    if (enable != null && enable) {
                        // The total is rendered through float, so it keeps at most float
                        // precision, e.g. 0.8523 gives "0.8523" and 0.850 gives "0.85". The person
                        // branch uses toString instead and keeps the scale, so 0.850 stays
                        // "0.850".
                        String score = String.valueOf(entry.getValue().floatValue());

                        DynamicObject newRow = spEntry.addNew();
                        newRow.set("mpstd", stdId);
                        newRow.set("mpres", score);
                        // 设置总分
                        // 设置各个维度的分数
                        Map<String, BigDecimal> dimensionToScore = dimScoreMap.get(stdId);
                        BigDecimal experience = setScore(dimensionToScore, "experience", needDimension);
                        BigDecimal skill = setScore(dimensionToScore, "skill", needDimension);
                        BigDecimal major = setScore(dimensionToScore, "major", needDimension);
                        BigDecimal language = setScore(dimensionToScore, "language", needDimension);
                        BigDecimal latestExp = setScore(dimensionToScore, "latestexp", needDimension);

                        newRow.set("mpexpmatch", experience != null ? String.valueOf(experience.floatValue()) : "0");
                        newRow.set("mpskillmatch", skill != null ? String.valueOf(skill.floatValue()) : "0");
                        newRow.set("mpmajormatch", major != null ? String.valueOf(major.floatValue()) : "0");
                        newRow.set("mplangmatch", language != null ? String.valueOf(language.floatValue()) : "0");
                        newRow.set("mplatestexpmatch",
                                latestExp != null ? String.valueOf(latestExp.floatValue()) : "0");
                    } else {
                        // Disabled or unknown candidates are only logged and get no row.
                        LOG.info("AIMatchMonitorLogUtil.setMatchResult# stdId = {}", stdId);
                    }
                }
                LOG.info("AIMatchMonitorLogUtil.setMatchResult# spEntry.size = {}", spEntry.size());
                logUtil.save(logObj);
            }
            if (type.equals(Type.PERSON.getCode())) {
                // 人员
                DynamicObjectCollection spEntry = logObj.getDynamicObjectCollection("msentryentity");
                // Person rows are written for every result entry, with no enabled check.
                for (Entry<Long, BigDecimal> entry : result.entrySet()) {
                    Long positionId = entry.getKey();
                    // 设置总分
                    String score = entry.getValue().toString();
                    DynamicObject newRow = spEntry.addNew();
                    newRow.set("msstd", positionId);
                    newRow.set("msres", score);
                    // 设置各个维度的分数
                    Map<String, BigDecimal> dimensionToScore = dimScoreMap.get(positionId);
                    BigDecimal experience = setScore(dimensionToScore, "experience", needDimension);
                    newRow.set("msexpmatch", experience != null ? String.valueOf(experience.floatValue()) : "0");
                    BigDecimal skill = setScore(dimensionToScore, "skill", needDimension);
                    newRow.set("msskillmatch", skill != null ? String.valueOf(skill.floatValue()) : "0");
                    BigDecimal major = setScore(dimensionToScore, "major", needDimension);
                    newRow.set("msmajormatch", major != null ? String.valueOf(major.floatValue()) : "0");
                    BigDecimal language = setScore(dimensionToScore, "language", needDimension);
                    newRow.set("mslangmatch", language != null ? String.valueOf(language.floatValue()) : "0");
                    BigDecimal latestExp = setScore(dimensionToScore, "latestexp", needDimension);
                    newRow.set("mslatestexpmatch", latestExp != null ? String.valueOf(latestExp.floatValue()) : "0");
                }
                LOG.info("AIMatchMonitorLogUtil.setMatchResult# spEntry.size = {}", spEntry.size());
                logUtil.save(logObj);
            }
        });
    }

    /**
     * 设置分数
     *
     * @param dimensionToScore
     * @param dimension
     * @param needDimension
     * @return
     */
    private static BigDecimal setScore(Map<String, BigDecimal> dimensionToScore, String dimension,
                                       Set<String> needDimension) {
        // Returns 0.00 when there is no score map, when the dimension was not used in this match
        // even if the map has a score for it, or when it was used but has no score; otherwise the
        // stored score. For example, with needed dimensions {skill} and scores {skill 0.7, major
        // 0.5}, skill gives 0.7 and major gives 0.00.
        if (null == dimensionToScore) {
            return new BigDecimal("0.00");
        }
        BigDecimal dimensionScore = dimensionToScore.get(dimension);
        if (needDimension.contains(dimension)) {
            if (dimensionScore == null) {
                return new BigDecimal("0.00");
            }
            return dimensionScore;
        } else {
            dimensionScore = new BigDecimal("0.00");
        }
        return dimensionScore;
    }

    /**
     * 获取类型，岗位还是人才
     *
     * @param fitResultList
     * @return
     */
    private String getType(Map<String, List<SearchTargetDataResult>> fitResultList) {
        // Walks the dimension lists in map order and probes only the first hit of each non-empty
        // list. An id found in recru_ai_stdrsm means position and one found in recru_ai_position
        // means person; hits with no data, or ids found in neither, move on to the next list. If
        // nothing matches, an empty string is returned and setMatchResult writes nothing.
        if (fitResultList.isEmpty()) {
            return "";
        }
        for (Entry<String, List<SearchTargetDataResult>> entry : fitResultList.entrySet()) {
            List<SearchTargetDataResult> value = entry.getValue();
            if (CollectionUtils.isEmpty(value)) {
                continue;
            }
            SearchTargetDataResult result = value.get(0);
            Map<String, Object> data = result.getData();
            if (data != null) {
                Long id = Long.parseLong(data.get("id").toString());
                HRBaseServiceHelper stdKnowHelper = new HRBaseServiceHelper("recru_ai_stdrsm");
                if (stdKnowHelper.isExists(id)) {
                    return Type.POSITION.getCode();
                }
                HRBaseServiceHelper posKnowHelper = new HRBaseServiceHelper("recru_ai_position");
                if (posKnowHelper.isExists(id)) {
                    return Type.PERSON.getCode();
                }
            }
        }
        return "";
    }

    /**
     * 根据简历id 获取简历是否生效
     * aiStdsmId -- stdrsm_id -- resume_id -- enable
     *
     * @param aiStdsmIdList
     * @return
     */
    public static Map<Long, Boolean> getEnableResumeDataMap(List<Long> aiStdsmIdList) {
        // Follows knowledge id to standard resume id to resume id, then reads each resume's enable
        // value, using two batched queries instead of one query per id.
        HRBaseServiceHelper knowHelper = new HRBaseServiceHelper("recru_ai_stdrsm");
        QFilter filter = new QFilter("id", "in", aiStdsmIdList);
        DynamicObject[] aiStdrmDys = knowHelper.query("id,stdrsm.id,stdrsm.resume.id", new QFilter[]{filter});
        if (aiStdrmDys == null) {
            return new HashMap<>(INITIAL_CAPACITY);
        }
        List<Long> resumeIdList = new ArrayList<>(INITIAL_CAPACITY);
        // knowledge_id -- stdrsm_id
        Map<Long, Long> stdrsmMap = new HashMap<>(INITIAL_CAPACITY);
        // std_id -- resume_id
        Map<Long, Long> standerResumeIdMap = new HashMap<>(INITIAL_CAPACITY);
        for (DynamicObject stdrmDy : aiStdrmDys) {
            if (stdrmDy == null) {
                continue;
            }
            Long id = stdrmDy.getLong("id");
            // resume_id
            long resumeId = stdrmDy.getLong("stdrsm.resume.id");
            // standard_resume_id
            long stdrsmId = stdrmDy.getLong("stdrsm.id");
            // This map is keyed by standard resume id, so knowledge rows that share a standard
            // resume share one entry here.
            standerResumeIdMap.put(stdrsmId, resumeId);
            resumeIdList.add(resumeId);
            stdrsmMap.put(id, stdrsmId);
        }
        // resume_id -- enable
        Map<Long, Boolean> resumeEnableMap = new HashMap<>(INITIAL_CAPACITY);
        HRBaseServiceHelper resumeHelper = new HRBaseServiceHelper("recru_resume");
        QFilter resumeFilter = new QFilter("id", "in", resumeIdList);
        DynamicObject[] resumeDys = resumeHelper.query("id,enable", new QFilter[]{resumeFilter});
        for (DynamicObject resumeDy : resumeDys) {
            if (resumeDy == null) {
                continue;
            }
            long id = resumeDy.getLong("id");
            String enable = resumeDy.getString("enable");
            resumeEnableMap.put(id, "1".equals(enable));
        }
        Map<Long, Boolean> returnMap = new HashMap<>(INITIAL_CAPACITY);
        // knowledge_id - enable
        for (Iterator<Entry<Long, Long>> iterator = stdrsmMap.entrySet().iterator(); iterator.hasNext(); ) {
            Entry<Long, Long> next = iterator.next();
            Long stdrsmId = next.getKey();
            Long resumeId = standerResumeIdMap.get(next.getValue());
            Boolean enable = resumeEnableMap.get(resumeId) == null ? Boolean.FALSE : resumeEnableMap.get(resumeId);
            returnMap.put(stdrsmId, enable);
        }
        return returnMap;
    }

    /**
     * 获取维度
     *
     * @param id
     * @return
     */
    private String getStdKnowledgeDim(Long id) {
        // Reads the dimension of the knowledge config linked to a recru_ai_stdrsm row; returns an
        // empty string when the row does not exist, which makes the callers retry on the next hit.
        HRBaseServiceHelper knowHelper = new HRBaseServiceHelper("recru_ai_stdrsm");
        DynamicObject knowObj = knowHelper.queryOne("id,knowledgeconfig.dimension", id);
        if (knowObj == null) {
            return "";
        }
        return knowObj.getString("knowledgeconfig.dimension");
    }

    /**
     * 获取维度
     *
     * @param id
     * @return
     */
    private String getPosKnowledgeDim(Long id) {
        // Same lookup as getStdKnowledgeDim, but against recru_ai_position rows, for person hits.
        HRBaseServiceHelper knowHelper = new HRBaseServiceHelper("recru_ai_position");
        DynamicObject knowObj = knowHelper.queryOne("id,knowledgeconfig.dimension", id);
        if (knowObj == null) {
            return "";
        }
        return knowObj.getString("knowledgeconfig.dimension");
    }

    /**
     * An empty trace id falls back to the current context's. A failed query returns null so
     * callers skip writing, and a missing record is built by createNewData without saving it; it
     * is stored only when a caller calls save. createNewData reads the context's trace id, which
     * is why the background writers set it first.
     */
    private DynamicObject getLogObj(String traceId) {
        LOG.info("AIMatchMonitorLogUtil.getLogObj# traceId={}", traceId);
        if (HRStringUtils.isEmpty(traceId)) {
            traceId = RequestContext.get().getTraceId();
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("recru_aimatchmonitor");
        DynamicObject logObj;
        try {
            logObj = serviceHelper.queryOne(this.fields, new QFilter[]{new QFilter("number", "=", traceId)});
        } catch (Exception exp) {
            LOG.warn("getLogObj error", exp);
            return null;
        }
        if (logObj == null) {
            logObj = createNewData();
        }
        return logObj;
    }

    /**
     * Builds the in-memory header for a new log: number from the current context's trace id,
     * status "C", enable "1", and the current user and time as creator and create time.
     */
    private DynamicObject createNewData() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("recru_aimatchmonitor");
        long threadId = Thread.currentThread().getId();
        String traceId = RequestContext.get().getTraceId();
        LOG.info("AIMatchMonitorLogUtil.createNewData# threadId={}, traceId={}", threadId, traceId);
        DynamicObject logObj = serviceHelper.generateEmptyDynamicObject();
        logObj.set("number", traceId);
        logObj.set("status", "C");
        logObj.set("enable", "1");
        logObj.set("creator", RequestContext.get().getCurrUserId());
        logObj.set("createtime", new Date());
        return logObj;
    }

    /**
     * Like getLogObj, but always uses the current context's trace id, and an error while building
     * a new record also gives null.
     */
    private DynamicObject getLogObjByTranceId() {
        String traceId = RequestContext.get().getTraceId();
        LOG.info("AIMatchMonitorLogUtil.getLogObjByThreadId# threadId={}", traceId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("recru_aimatchmonitor");
        DynamicObject obj;
        try {
            obj = serviceHelper.queryOne(this.fields, new QFilter[]{new QFilter("number", "=", traceId)});
            if (obj == null) {
                obj = createNewData();
            }
            return obj;
        } catch (Exception exp) {
            LOG.warn("getLogObj error", exp);
            return null;
        }
    }

    /**
     * Save errors are logged and swallowed, so callers cannot tell whether the record was stored.
     */
    private void save(DynamicObject logObj) {
        try {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("recru_aimatchmonitor");
            serviceHelper.saveOne(logObj);
        } catch (Exception exception) {
            LOG.warn("save error", exception);
        }
    }

    /**
     * Monitoring is on only when the config value equals "true", ignoring case; a null or any
     * other value turns it off.
     */
    private boolean isEnableMatchLog() {
        String value = CommonUtils.getValueByConfigNum("recru_aimatchmonitor");
        return "true".equalsIgnoreCase(value);
    }

    /**
     * These codes are the strings compared with knowledge base types and stored as the log's type.
     */
    public enum Type {
        PERSON("person"),

        POSITION("position");

        private final String code;

        Type(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
