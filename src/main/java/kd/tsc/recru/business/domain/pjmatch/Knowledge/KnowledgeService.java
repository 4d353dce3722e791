/*
 * Scores standard resumes against a position through a vector knowledge base, and keeps the label
 * records that the scoring relies on. On the position side, getFitResultMap and doFit collect the
 * position's labels for each dimension, either stored or freshly generated. search then queries
 * each label in parallel on a shared pool, filtering and optionally reranking the hits.
 * calculateDimensionScore groups the hits by businessId, averages them per dimension and applies
 * the configured dimension weights. On the resume side, candidateLabelNewOrUpdate,
 * addLabelToKnowledgeBase, clearOldLabelMappings and deleteAiLabel keep the mapping-table rows and
 * the vector records paired through a shared generated id. The single instance comes from
 * getInstance.
 */
package kd.tsc.recru.business.domain.pjmatch.Knowledge;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.tsc.recru.business.domain.config.PjConfigService;
import kd.tsc.recru.business.domain.position.PositionFeatureService;
import kd.tsc.recru.business.domain.position.PositionKnowledgeMappingService;
import kd.tsc.recru.business.domain.resume.ResumeService;
import kd.tsc.recru.business.domain.resume.StdRsmFeatureService;
import kd.tsc.recru.business.domain.resume.StdRsmKnowledgeMappingService;
import kd.tsc.recru.business.infra.aiplatform.AIKnowledgeService;
import kd.tsc.recru.business.infra.util.AIMatchMonitorLogUtil;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.common.entity.SearchTargetDataResult;

/**
 * Holds no per-call state; the only shared state is the static thread pool, used by every search
 * call in the process.
 */
public class KnowledgeService {
    private static final Log LOG = LogFactory.getLog(KnowledgeService.class);
    /**
     * Ten fixed threads are shared by all concurrent search calls, so any label tasks beyond ten
     * wait in the pool's queue rather than running at once.
     */
    private static final ThreadPool THREAD_POOL =
            ThreadPools.newFixedThreadPool("searchAiKnowledageThreadPool", 10);

    /**
     * The private constructor together with KNOWLEDGE_SERVICE makes getInstance the only way to
     * obtain the service.
     */
    private KnowledgeService() {}

    private static final KnowledgeService KNOWLEDGE_SERVICE = new KnowledgeService();

    public static KnowledgeService getInstance() {
        return KNOWLEDGE_SERVICE;
    }

    /**
     * Returns an empty map when the position is null or entityId is blank; entityId is otherwise
     * not read on this path.
     */
    public Map<String, List<SearchTargetDataResult>> getFitResultMap(DynamicObject mainDynamicObject, String entityId) {
        if (null == mainDynamicObject || HRStringUtils.isBlank(entityId)) {
            return new HashMap<>();
        }
        long id = mainDynamicObject.getLong("id");
        // Only the fields doFit reads are requested: knowledgeconfig.dimension to group stored
        // labels, and label as the search text.
        DynamicObject[] aiArray =
                PositionKnowledgeMappingService.getInstance().getByPosition(id, "id,knowledgeconfig.schemanumber,knowledgeconfig.dimension,label");
        return doFit(mainDynamicObject, aiArray);
    }

    /**
     * Builds a map from dimension to the concatenated search hits for that dimension's labels. A
     * dimension that is skipped (no schema, blank schema number or no labels) is left out of the
     * map entirely, and calculateDimensionScore later treats the map's keys as the set of
     * dimensions it needs.
     */
    private Map<String, List<SearchTargetDataResult>> doFit(DynamicObject position, DynamicObject[] aiArray) {
        long allStart = System.currentTimeMillis();
        // Monitor logging is wrapped so that a failure there is only logged and never aborts the
        // match.
        try {
            AIMatchMonitorLogUtil.setName(position);
        } catch (Exception e) {
           LOG.warn("setName",e);
        }
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        Map<String, List<SearchTargetDataResult>> fitResultMap = new HashMap<>();
        // Only schemas of type person are searched; addLabel writes resume labels into the same
        // person schemas, which is what lets these searches reach resumes.
        String type = "person";
        if (null == aiArray || aiArray.length == 0) {
            // 岗位没有已保存的ai标签，根据岗位需求生成并保存
            Map<String, List<String>> aiLabelMap = setPositionLabel(position, currUserId, date);
            aiLabelMap.forEach((dimension, labelList) -> {
                // When several schema rows share a dimension and type, only the first is used.
                DynamicObject[] knowledgeDynamicObjects = KnowledgeSchemaService.getInstance().queryByDimensionAndType(dimension, type);
                // 库里没有这个维度，说明不需要这个维度的ai标签
                if (null != knowledgeDynamicObjects && knowledgeDynamicObjects.length != 0) {
                    DynamicObject knowledgeDynamicObject = knowledgeDynamicObjects[0];
                    String schemaNumber = knowledgeDynamicObject.getString("schemanumber");
                    if (HRStringUtils.isBlank(schemaNumber)) {
                        // 没有编码则在向量库新建，并保存到知识库
                        addOneSchema(knowledgeDynamicObject);
                        // Read again because addOneSchema works on this same object; if the number
                        // is still blank, the check below skips the dimension.
                        schemaNumber = knowledgeDynamicObject.getString("schemanumber");

                    }
                    if (HRStringUtils.isBlank(schemaNumber)) {
                        LOG.warn("search schemaNumber is empty  {} , {} ", dimension, type);
                        return;
                    }
                    if (CollectionUtils.isEmpty(labelList)) {
                        LOG.warn("labelList is empty. dimension==={} , type==={} ", dimension, type);
                        return;
                    }
                    long start = System.currentTimeMillis();
                    // Runs on the caller's thread; the parallelism is across labels inside search,
                    // not across dimensions, so fitResultMap receives writes from one thread only.
                    List<SearchTargetDataResult> search = search(schemaNumber, labelList);
                    LOG.info("search once dimension total cost {} ", System.currentTimeMillis() - start);
                    fitResultMap.put(dimension, search);
                }
            });
        } else {
            // In this branch the position already has saved labels, so nothing is generated and
            // the schema numbers come from every person-type schema row.
            DynamicObject[] knowledgeDynamicObjects = KnowledgeSchemaService.getInstance().queryByType(type);
            if (null == knowledgeDynamicObjects || knowledgeDynamicObjects.length == 0) {
                return fitResultMap;
            }
            // Each dimension must appear only once among the person schema rows, because
            // Collectors.toMap throws IllegalStateException on a duplicate key.
            Map<String, String> dimensionToSchemaMap = Arrays.stream(knowledgeDynamicObjects)
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("dimension"),
                            dynamicObject -> dynamicObject.getString("schemanumber")));
            // For example, stored rows (skill, "Java"), (skill, "Spring") and (major, "CS") become
            // skill→[Java, Spring] and major→[CS], so each dimension gets one search with all of
            // its labels.
            Map<String, List<DynamicObject>> map = Arrays.stream(aiArray).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("knowledgeconfig.dimension")));
            map.forEach((dimension, list) -> {
                String schemaNumber = dimensionToSchemaMap.get(dimension);
                if (HRStringUtils.isBlank(schemaNumber)) {
                    LOG.warn("dimension   schema is bank {} ", dimension);
                    return;
                }
                List<String> labelList = list.stream().map(dynamicObject -> dynamicObject.getString("label"))
                        .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(labelList)) {
                    LOG.warn("label is empty  from ai table  dimension {} ", dimension);
                    return;
                }
                long start = System.currentTimeMillis();
                List<SearchTargetDataResult> search = search(schemaNumber, labelList);
                LOG.info("search once dimension total cost {} ", System.currentTimeMillis() - start);
                fitResultMap.put(dimension, search);
            });
        }
        LOG.info("fit once  total cost {} ", System.currentTimeMillis() - allStart);
        return fitResultMap;
    }

    /**
     * Generates dimension→labels from the position's requirement text and localized name, and
     * saves them with the current user and time before returning. The returned map, not the saved
     * rows, drives the current search.
     */
    private Map<String, List<String>> setPositionLabel(DynamicObject position, long currUserId, Date date) {
        String requirement = position.getString("anoposrequirement");
        String positionName = position.getLocaleString("name").getLocaleValue();
        long positionId = position.getLong("id");
        Map<String, List<String>> aiLabelMap = PositionFeatureService.createPositionFeature(requirement, positionName);
        PositionFeatureService.savePositionFeature(aiLabelMap, positionId, currUserId, date);
        return aiLabelMap;
    }

    public List<SearchTargetDataResult> search(String schemaNumber, List<String> labelList) {
        LOG.info("start to search by schema {}, label size {} ,traceId ={}", schemaNumber, CollectionUtils.isEmpty(labelList) ? 0 : labelList.size(), RequestContext.get()
                .getTraceId());
        String traceId = RequestContext.get().getTraceId();
        // A trace id from the monitor utility, when one is returned, groups the per-label monitor
        // entries below; otherwise the request's own trace id is kept.
        try {
            traceId = AIMatchMonitorLogUtil.setLabels(labelList);
        } catch (Exception e) {
            LOG.warn("setLabels",e);
        }
        if (HRStringUtils.isBlank(traceId)){
            traceId = RequestContext.get().getTraceId();
        }
        long start = System.currentTimeMillis();
        List<SearchTargetDataResult> searchResultList = new ArrayList<>();
        // Every task is submitted before any result is awaited, so the labels are searched
        // concurrently and then collected in submission order.
        List<Future<List<SearchTargetDataResult>>> futureList = new ArrayList<>(labelList.size());
        
        // 提交所有任务到线程池
        for (String label : labelList) {
            // Copied to an effectively final local, because traceId is reassigned above and the
            // lambda cannot capture it.
            String finalTraceId = traceId;
            Future<List<SearchTargetDataResult>> future = THREAD_POOL.submit(() -> {
                try {
                    List<SearchTargetDataResult> rawResults = AIKnowledgeService.getInstance().search(schemaNumber, label);
                    // Hits whose businessId is the string "0" are dropped before monitoring and
                    // rerank, so they never reach scoring.
                    rawResults.removeIf(r -> {
                        Map<String, Object> data = r.getData();
                        return data != null && "0".equals(data.get("businessId"));
                    });
                    try {
                        AIMatchMonitorLogUtil.setLabelSearchResult(finalTraceId, schemaNumber, label, rawResults);
                    } catch (Exception e1) {
                        LOG.warn("setLabelSearchResult error", e1);
                    }
                    // rerankLabel may replace scores and drop hits below the configured
                    // similarity. A failure anywhere in this task returns an empty list, so one
                    // bad label does not lose the other labels' results.
                    List<SearchTargetDataResult> reranked = rerankLabel(label, rawResults);
                    try {
                        AIMatchMonitorLogUtil.setLabelRerankResult(finalTraceId, schemaNumber, label, reranked);
                    } catch (Exception e1) {
                        LOG.warn("setLabelRerankResult error", e1);
                    }
                    // rerankLabel copies only the list, not its elements, so by this point
                    // rawResults already shows any scores that rerank has replaced.
                    LOG.info("KnowledgeService#search by query {}, result {}", label, SerializationUtils.toJsonString(rawResults));
                    LOG.info("KnowledgeService#search by query {}, rerank result {}", label, SerializationUtils.toJsonString(reranked));
                    return reranked;
                } catch (Exception e) {
                    LOG.warn("Search thread error for label {}", label, e);
                    return Collections.emptyList();
                }
            });
            futureList.add(future);
        }

        // 收集所有线程的执行结果
        for (Future<List<SearchTargetDataResult>> future : futureList) {
            try {
                // Blocks without a timeout until the task finishes. An exception here is logged
                // and that label contributes nothing, the same as an empty result.
                List<SearchTargetDataResult> results = future.get();
                if (results != null && !results.isEmpty()) {
                    searchResultList.addAll(results);
                }
            } catch (Exception e) {
                LOG.warn("Get future result error", e);
            }
        }

        // 总耗时
        LOG.info("search  schema  cost {} ", (System.currentTimeMillis() - start));
        LOG.info("KnowledgeService  schema {} search  result {} ", schemaNumber, SerializationUtils.toJsonString(searchResultList));
        return searchResultList;
    }

    /**
     * Runs asynchronously through ThreadPools.executeOnce, so the caller returns before any
     * mapping row or vector record exists. Dimensions with no person schema or no entry rows are
     * skipped silently, and a blank schema number causes a schema to be created first.
     */
    private void addLabel(Map<String, List<String>> aiLabelMap, Long id, String entityId) {
        ThreadPools.executeOnce("saveAiLabel", () ->
                aiLabelMap.forEach((dimensionKey, labelList) -> {
                    String type = "person";
                    DynamicObject[] knowledgeDynamicObjects =
                            KnowledgeSchemaService.getInstance().queryByDimensionAndType(dimensionKey, type);
                    // 库里没有这个维度，说明不需要这个维度的ai标签
                    if (null == knowledgeDynamicObjects || knowledgeDynamicObjects.length == 0) {
                        return;
                    }
                    DynamicObject knowledgeDynamicObject = knowledgeDynamicObjects[0];
                    long repoId = knowledgeDynamicObject.getLong("id");
                    String schemaNumber = knowledgeDynamicObject.getString("schemanumber");
                    DynamicObjectCollection entryEntity = knowledgeDynamicObject.getDynamicObjectCollection("entryentity");
                    if (CollectionUtils.isEmpty(entryEntity)) {
                        return;
                    }
                    if (HRStringUtils.isBlank(schemaNumber)) {
                        // 没有编码则在向量库新建，并保存到知识库
                        addOneSchema(knowledgeDynamicObject);
                        schemaNumber = knowledgeDynamicObject.getString("schemanumber");

                    }
                    if (HRStringUtils.isBlank(schemaNumber)) {
                        return;
                    }
                    // The HashSet removes duplicate labels within a dimension but loses their
                    // order; for example, [Java, Java, SQL] becomes two labels.
                    Set<String> set = new HashSet<>(labelList);
                    if (CollectionUtils.isEmpty(set)) {
                        return;
                    }
                    doAddLabel(id, repoId, schemaNumber, entryEntity, new ArrayList<>(set), dimensionKey, entityId);
                }));
    }

    /**
     * addSchema runs before save, so the saved configuration row holds whatever addSchema set on
     * the shared object, including the schema number that callers read back afterwards.
     */
    private void addOneSchema(DynamicObject knowledgeDynamicObject) {
        AIKnowledgeService.getInstance().addSchema(new DynamicObject[]{knowledgeDynamicObject});
        KnowledgeSchemaService.getInstance().save(new DynamicObject[]{knowledgeDynamicObject});
    }

    /**
     * Writes one mapping row and one vector record per non-blank label. Both use the same
     * genLongId value, which is what lets deleteAiLabel later remove the vector record by the
     * mapping id.
     */
    private void doAddLabel(Long id, long repoId, String schemaNumber, DynamicObjectCollection entryEntity, List<String> labelList, String dimensionKey, String entityId) {
        Date date = new Date();
        List<DynamicObject> repoDataList = new ArrayList<>();
        List<String> fieldKeys = new ArrayList<>();
        // The vector columns are the configuration's entry field names followed by "id". Each data
        // row below is positional ([label, resume id as string, mapping id]), so it only lines up
        // if the entry rows list the label field first and the resume field second.
        entryEntity.forEach(entryRow -> fieldKeys.add(entryRow.getString("fieldname")));
        fieldKeys.add("id");

        List<List<Object>> dataList = new ArrayList<>();
        long currUserId = RequestContext.get().getCurrUserId();
        labelList.forEach(label -> {
            if (HRStringUtils.isBlank(label)) {
                return;
            }
            DynamicObject newDynamicObject =
                    StdRsmKnowledgeMappingService.getInstance().generateEmptyDynamicObject();
            long currentId = ID.genLongId();
            newDynamicObject.set("id", currentId);
            newDynamicObject.set("stdrsm", id);
            newDynamicObject.set("knowledgeconfig", repoId);
            newDynamicObject.set("label", label);
            newDynamicObject.set("createtime", date);
            newDynamicObject.set("modifytime", date);
            newDynamicObject.set("creator", currUserId);
            newDynamicObject.set("modifier", currUserId);

            List<Object> dataObject = new ArrayList<>();
            dataObject.add(label);
            dataObject.add(String.valueOf(id));
            dataObject.add(currentId);
            dataList.add(dataObject);
            repoDataList.add(newDynamicObject);
        });
        // The mapping rows are saved before the vector records are sent.
        StdRsmKnowledgeMappingService.getInstance().save(repoDataList.toArray(new DynamicObject[0]));
        LOG.info("start batchAddKnowledge  by param {} , {} ,{}  ", schemaNumber, SerializationUtils.toJsonString(fieldKeys),
                SerializationUtils.toJsonString(dataList));
        AIKnowledgeService.getInstance().batchAddKnowledge(schemaNumber, fieldKeys, dataList);
    }
    /**
     * Returns the first schema row for the dimension and type, or null when there is no such row,
     * it has no entry rows, or it has no schema number even after trying to create one. A non-null
     * result therefore always has both of these, which addLabelToKnowledgeBase relies on.
     */
    public DynamicObject getKnowledgeConfig (String type, String dimensionKey){
        DynamicObject[] knowledgeDynamicObjects =
                KnowledgeSchemaService.getInstance().queryByDimensionAndType(dimensionKey, type);
        // 库里没有这个维度，说明不需要这个维度的ai标签，直接退出
        if (null != knowledgeDynamicObjects && knowledgeDynamicObjects.length != 0) {
            DynamicObject knowledgeDynamicObject = knowledgeDynamicObjects[0];
            String schemaNumber = knowledgeDynamicObject.getString("schemanumber");
            DynamicObjectCollection entryEntity = knowledgeDynamicObject.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                LOG.info("getKnowledgeConfig entryEntity is null");
                return null;
            }
            if (HRStringUtils.isBlank(schemaNumber)) {
                // 没有编码则在向量库新建，并保存到知识库
                addOneSchema(knowledgeDynamicObject);
                schemaNumber = knowledgeDynamicObject.getString("schemanumber");

            }
            if (HRStringUtils.isBlank(schemaNumber)) {
                LOG.info("getKnowledgeConfig schemaNumber is null");
                return null;
            }
        } else {
            LOG.info("getKnowledgeConfig knowledgeDynamicObjects is null");
            return null;
        }
        // This is the same object that addOneSchema may have filled, so a newly created schema
        // number is already set on it.
        return knowledgeDynamicObjects[0];
    }




    /**
     * 删除映射表中指定ID的旧标签，并同步删除向量库中的对应数据
     *
     * @param clearOldLabelMappingsTable 标签映射实体
     * @param ids 映射数据ID
     */
    public void clearOldLabelMappings(String clearOldLabelMappingsTable, List<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(clearOldLabelMappingsTable);
        // Only the id and the schema number are loaded, which is exactly what deleteAiLabel needs
        // to group ids by vector schema.
        DynamicObject[] existingLabels = serviceHelper.query("id,knowledgeconfig.schemanumber", new QFilter[]{new QFilter("id", "in", ids)});

        if (existingLabels != null && existingLabels.length > 0) {
            LOG.info("existingLabels is not empty, delete it");
            deleteAiLabel(existingLabels, serviceHelper);
        }
    }

    /**
     * 读取源数据的标签字段，生成标签映射数据并写入向量库
     *
     * @param knowledgeConfig 知识库配置
     * @param mappingEntity 标签映射实体
     * @param sourceMainEntity 源数据实体
     * @param mainIds 源数据实体ID
     * @param mappingField 映射实体中关联源数据的字段
     * @param labelField 源数据中的标签字段
     * @param mutipleField 标签字段是否按分隔符拆分为多个标签
     */
    public void addLabelToKnowledgeBase(DynamicObject knowledgeConfig, String mappingEntity, String sourceMainEntity, List<Long> mainIds, String mappingField, String labelField, boolean mutipleField) {
        // The null check lets callers pass the result of getKnowledgeConfig directly; a non-null
        // config is assumed to carry entry rows and a schema number.
        if (knowledgeConfig == null) {
            LOG.info("addLabelToKnowledgeBase knowledgeConfig is null");
            return;
        }
        long repoId = knowledgeConfig.getLong("id");
        String schemaNumber = knowledgeConfig.getString("schemanumber");
        LOG.info("repoId {} , schemaNumber {}", repoId, schemaNumber);
        DynamicObjectCollection entryEntity = knowledgeConfig.getDynamicObjectCollection("entryentity");

        HRBaseServiceHelper mainHelper = new HRBaseServiceHelper(sourceMainEntity);
        // The source entity must have a source_uri field, because it is queried alongside
        // labelField and becomes the second vector column.
        DynamicObject[] sourceDys = mainHelper.query(labelField+",source_uri", new QFilter[]{new QFilter("id", "in", mainIds)});
        if (sourceDys == null || sourceDys.length == 0) {
            LOG.info("sourceDys is empty, return");
            return;
        }
        // As in doAddLabel, the columns are the entry field names plus "id", aligned by position
        // with [label, source_uri, mapping id] in each data row.
        List<String> fieldKeys = new ArrayList<>();
        entryEntity.forEach(entryRow -> fieldKeys.add(entryRow.getString("fieldname")));
        fieldKeys.add("id");
        long currUserId = RequestContext.get().getCurrUserId();

        Date date = new Date();
        List<DynamicObject> mappingList = new ArrayList<>();
        List<List<Object>> dataList = new ArrayList<>();
        HRBaseServiceHelper mappingHelper = new HRBaseServiceHelper(mappingEntity);
        for (DynamicObject sourceDy : sourceDys) {
            long sourceId = sourceDy.getLong("id");
            String sourceUri = sourceDy.getString("source_uri");
            String labelValue = sourceDy.getString(labelField);
            if (HRStringUtils.isBlank(labelValue)) {
                continue;
            }
            List<String> labels;
            if (mutipleField) {
                // Splits on runs of ASCII or full-width commas and semicolons and on whitespace,
                // then trims, drops empty pieces and removes duplicates case-sensitively. For
                // example, "Java，Spring; java Java" becomes [Java, Spring, java].
                labels = Arrays.stream(labelValue.split("[,，;；\\s]+"))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .distinct() // 去重
                    .collect(Collectors.toList());
            } else {
                // In single-field mode the whole value becomes one label, untrimmed.
                labels = Collections.singletonList(labelValue);
            }
            for (String label : labels) {
                // One generated id serves both as the mapping row id and as the vector "id"
                // column, which keeps the two removable together by deleteAiLabel.
                long currentId = ID.genLongId();
                DynamicObject mappingDy = mappingHelper.generateEmptyDynamicObject();
                mappingDy.set("id", currentId);
                mappingDy.set(mappingField, sourceId);
                mappingDy.set("knowledgeconfig", repoId);
                mappingDy.set("label", label);
                mappingDy.set("createtime", date);
                mappingDy.set("modifytime", date);
                mappingDy.set("creator", currUserId);
                mappingDy.set("modifier", currUserId);
                List<Object> dataObject = new ArrayList<>();
                dataObject.add(label);
                dataObject.add(sourceUri);
                dataObject.add(currentId);
                mappingList.add(mappingDy);
                dataList.add(dataObject);
            }
        }
        // All sources are saved in one batch and sent in one vector call, and only after the loop,
        // so sources with blank labels simply add no rows.
        mappingHelper.save(mappingList.toArray(new DynamicObject[0]));
        AIKnowledgeService.getInstance().batchAddKnowledge(schemaNumber, fieldKeys, dataList);
        LOG.info("batchAddKnowledge end");
    }

    // 按维度平均相似度加权计算每条数据的得分
    public Map<Long, BigDecimal> calculateDimensionScore(Map<String, List<SearchTargetDataResult>> fitResultList, String from) {

        // The needed dimensions are the keys of fitResultList, meaning only the dimensions doFit
        // actually searched; this set decides between fixed and renormalized weighting.
        Set<String> needDimension = fitResultList.keySet();
        LOG.info("KnowledgeService start  calculateDimensionScore param {}", JSONObject.toJSONString(fitResultList));

        Map<Long, Map<String, List<BigDecimal>>> mainToDimensionScore = new HashMap<>();
        // Gathers every hit score per resume id and dimension; a resume matched by several labels
        // in one dimension keeps all of those scores.
        getMainToDimensionScoreListMap(fitResultList, mainToDimensionScore);

        // 只保留仍存在的标准简历
        Set<Long> existsStandResumeIdSet = ResumeService.getExistsStandResumeIdList(mainToDimensionScore);
        if (CollectionUtils.isEmpty(existsStandResumeIdSet)) {
            return new LinkedHashMap<>();
        }
        // Resume ids that no longer exist are removed before averaging, so they never receive a
        // score.
        mainToDimensionScore = mainToDimensionScore.entrySet().stream()
                .filter(entry -> existsStandResumeIdSet.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        LOG.info("KnowledgeService mainToDimensionScore result {}", JSONObject.toJSONString(mainToDimensionScore));
        Map<Long, Map<String, BigDecimal>> result = new HashMap<>();
        // Replaces each score list with its average, rounded to two decimals.
        calculateMainToDimensionScore(mainToDimensionScore, result);
        LOG.info("KnowledgeService dimension average score result {}", JSONObject.toJSONString(result));

        Map<Long, BigDecimal> mainScoreMap = new LinkedHashMap<>();
        // Weights come from configuration and are keyed by dimension name, the same keys that
        // doFit produced.
        Map<String, BigDecimal> dimensionPercent = PjConfigService.getInstance().getDimensionPercent();
        result.forEach((mainId, dimensionScoreMap) ->
                mainScoreMap.put(mainId, calculateScore(needDimension, dimensionPercent, dimensionScoreMap)));
        LOG.info("KnowledgeService dimension weight average score result {}", JSONObject.toJSONString(mainScoreMap));

        List<Map.Entry<Long, BigDecimal>> sortList = new ArrayList<>(mainScoreMap.entrySet());
        sortList.sort(Map.Entry.<Long, BigDecimal>comparingByValue().reversed());
        List<Long> mainIdList = sortList.stream().map(Map.Entry::getKey).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(mainIdList)){
            return new HashMap<>();
        }
        // Monitor logging failures are only logged, so the computed scores are still returned.
        try {
            AIMatchMonitorLogUtil.setMatchResult(fitResultList,mainScoreMap,result);
        } catch (Exception e) {
           LOG.warn("setMatchResult error",e);
        }
        return mainScoreMap;
    }

    /**
     * Uses the plain weighted sum when the configured weight keys exactly equal the searched
     * dimensions; otherwise it uses the renormalized score.
     */
    private BigDecimal calculateScore(Set<String> needDimension, Map<String, BigDecimal> dimensionPercent, Map<String, BigDecimal> dimensionScoreMap) {
        Set<String> configDimensionSet = dimensionPercent.keySet();
        boolean equals = configDimensionSet.equals(needDimension);
        if (equals) {
            return calculateNormalScore(dimensionScoreMap, dimensionPercent);
        } else {
            return calculateDynamicScore(dimensionScoreMap, dimensionPercent, needDimension);
        }
    }

    /**
     * Rescales the weighted sum by the total weight of the searched dimensions. For example, with
     * skill=0.4 and experience=0.3 configured (plus others), only skill and experience searched,
     * and averages 0.80 and 0.60: the sum is 0.320+0.180=0.500, and 0.500/0.7 rounds to 0.714.
     */
    private BigDecimal calculateDynamicScore(Map<String, BigDecimal> dimensionScoreMap, Map<String, BigDecimal> dimensionPercent, Set<String> needDimension) {
        BigDecimal originalScore = calculateNormalScore(dimensionScoreMap, dimensionPercent);
        List<BigDecimal> list = new ArrayList<>();
        needDimension.forEach(dimension -> {
            BigDecimal percent = dimensionPercent.get(dimension);
            if (null == percent) {
                return;
            }
            list.add(percent);
        });
        // Dimensions with no configured weight add nothing. If no searched dimension has a weight,
        // the total is zero and the divide throws ArithmeticException.
        BigDecimal totalPercent = list.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // divide(divisor, roundingMode) keeps originalScore's scale, so the precision of the
        // result follows the scales of the weights and averages.
        return originalScore.divide(totalPercent, RoundingMode.HALF_UP);

    }

    /**
     * Only the five fixed keys skill, language, experience, major and latestexp contribute, each
     * as average×weight. A dimension missing either a score or a weight adds 0.00, and any other
     * dimension key is ignored.
     */
    private BigDecimal calculateNormalScore(Map<String, BigDecimal> dimensionScoreMap, Map<String, BigDecimal> dimensionPercent) {
        BigDecimal percent = dimensionPercent.get("skill");
        BigDecimal skillScore = dimensionScoreMap.get("skill");
        BigDecimal skillAverage;
        if (null == skillScore || null == percent) {
            skillAverage = new BigDecimal("0.00");
        } else {
            skillAverage = skillScore.multiply(percent);
        }
        percent = dimensionPercent.get("language");
        BigDecimal languageScore = dimensionScoreMap.get("language");
        BigDecimal languageAverage;
        if (null == languageScore || null == percent) {
            languageAverage = new BigDecimal("0.00");
        } else {
            languageAverage = languageScore.multiply(percent);
        }
        percent = dimensionPercent.get("experience");
        BigDecimal experienceScore = dimensionScoreMap.get("experience");
        BigDecimal experienceAverage;
        if (null == experienceScore || null == percent) {
            experienceAverage = new BigDecimal("0.00");
        } else {
            experienceAverage = experienceScore.multiply(percent);
        }
        percent = dimensionPercent.get("major");
        BigDecimal majorScore = dimensionScoreMap.get("major");
        BigDecimal majorAverage;
        if (null == majorScore || null == percent) {
            majorAverage = new BigDecimal("0.00");
        } else {
            majorAverage = majorScore.multiply(percent);
        }
        // 最近经历维度的分数
        BigDecimal latestExpPercent = dimensionPercent.get("latestexp");
        BigDecimal latestExpScore = dimensionScoreMap.get("latestexp");
        BigDecimal latestExpAverage;
        if (null == latestExpScore || null == latestExpPercent) {
            latestExpAverage = new BigDecimal("0.00");
        } else {
            latestExpAverage = latestExpScore.multiply(latestExpPercent);
        }

        return skillAverage.add(languageAverage)
                .add(experienceAverage)
                .add(majorAverage)
                .add(latestExpAverage);
    }

    private void calculateMainToDimensionScore(Map<Long, Map<String, List<BigDecimal>>> mainToDimensionScore,
                                               Map<Long, Map<String, BigDecimal>> result) {
        mainToDimensionScore.forEach((mainId, dimensionToScoreMap) ->
                dimensionToScoreMap.forEach((dimension, totalScoreList) -> {
                    // The count includes every list entry. Upstream only non-null scores are
                    // added, so count and sum cover the same values.
                    int count = totalScoreList == null ? 0 : totalScoreList.size();
                    BigDecimal sum = totalScoreList == null ? BigDecimal.ZERO :
                            totalScoreList.stream().filter(Objects::nonNull)
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                    // For example, scores 0.82, 0.75 and 0.60 sum to 2.17, and 2.17/3 rounds
                    // HALF_UP to 0.72.
                    BigDecimal avg = count == 0 ? BigDecimal.ZERO :
                            sum.divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP);
                    result.computeIfAbsent(mainId, k -> new HashMap<>()).put(dimension, avg);
                }));
    }

    /**
     * Inverts dimension→resume→scores into resume→dimension→scores so that each resume's
     * dimensions can be averaged and weighted together.
     */
    private void getMainToDimensionScoreListMap(Map<String, List<SearchTargetDataResult>> fitResultList, Map<Long, Map<String, List<BigDecimal>>> mainToDimensionScore) {
        Map<String, Map<Long, List<BigDecimal>>> dimensionMainScoreMap = new HashMap<>();
        getDimensionToMainScoreListMap(fitResultList, dimensionMainScoreMap);
        LOG.info("KnowledgeService dimensionMainScoreMap result {}", JSONObject.toJSONString(dimensionMainScoreMap));
        dimensionMainScoreMap.forEach((dimension, idToScoreMap) -> idToScoreMap.forEach((mainId, scoreList) -> {
            Map<String, List<BigDecimal>> dimensionToScoreMap = mainToDimensionScore.computeIfAbsent(mainId, k -> new HashMap<>());
            List<BigDecimal> bigDecimalList = dimensionToScoreMap.computeIfAbsent(dimension, k -> new ArrayList<>());
            if (scoreList != null) {
                bigDecimalList.addAll(scoreList);
            }
        }));
    }

    /**
     * Hits without a score, data or businessId are skipped. A businessId that is not numeric is
     * logged and skipped, so one bad record does not stop the dimension.
     */
    private void getDimensionToMainScoreListMap(Map<String, List<SearchTargetDataResult>> fitResultList, Map<String, Map<Long, List<BigDecimal>>> dimensionMainScoreMap) {
        fitResultList.forEach((dimension, resultList) -> {
            if (null == resultList) {
                return;
            }
            Map<Long, List<BigDecimal>> mainScoreMap = new HashMap<>();
            for (SearchTargetDataResult result : resultList) {
                BigDecimal score = result.getScore();
                Map<String, Object> data = result.getData();
                
                if (score != null && data != null && data.get("businessId") != null) {
                    try {
                        // 尝试将businessId转为long类型，失败不抛异常
                        long mainId = Long.parseLong(data.get("businessId").toString());
                        mainScoreMap.computeIfAbsent(mainId, k -> new ArrayList<>()).add(score);
                    } catch (NumberFormatException e) {
                        // 打印警告日志，继续处理下一条
                        LOG.warn("Invalid businessId in SearchTargetDataResult: {}", data.get("businessId"), e);
                    }
                }
            }
            dimensionMainScoreMap.put(dimension, mainScoreMap);
        });
    }
    /**
     * Returns a new list holding the same result objects; scores are replaced in place on those
     * objects. Every early return keeps the vector scores unfiltered. A non-success status skips
     * only the score replacement and still applies the similarity filter.
     */
    private List<SearchTargetDataResult> rerankLabel(String query, List<SearchTargetDataResult> data) {
        List<SearchTargetDataResult> resultData = new ArrayList<>(data);
        if (CollectionUtils.isEmpty(data)) {
            LOG.info("KnowledgeService.dimensionLabelRerank# data is empty.");
            return resultData;
        }
        LOG.info("KnowledgeService.dimensionLabelRerank# query label === {}, data === {}", query, JSONObject.toJSONString(data));
        // Rerank can be turned off in configuration, and a blank model number also disables it.
        boolean isEnableRerank = PjConfigService.getInstance().getReRank();
        if (!isEnableRerank) {
            LOG.info("KnowledgeService.dimensionLabelRerank# rerank is disable.");
            return resultData;
        }
        Map<String, String> contextMap = new HashMap<>(16);
        // stream为false时同步调用
        contextMap.put("stream", "false");
        String serviceNumber = PjConfigService.getInstance().getReRankModel();
        if (HRStringUtils.isEmpty(serviceNumber)) {
            LOG.info("KnowledgeService.dimensionLabelRerank# rerank service number is empty.");
            return resultData;
        }
        LOG.info("KnowledgeService.dimensionLabelRerank# serviceNumber from config is {}", serviceNumber);
        Map<String, Object> params = new HashMap<>(16);
        // The documents sent are the label strings of the hits, in list order, so the response's
        // index can be mapped back to the hit at that position.
        List<String> dataList = data.stream().filter(dataResult -> dataResult.getData() != null)
                .map(dataResult -> dataResult.getData().get("label").toString()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(dataList)) {
            LOG.info("KnowledgeService.dimensionLabelRerank# rerank data is empty.");
            return resultData;
        }
        params.put("query", query);
        params.put("documents", dataList);
        // rerankResult is expected to carry "status" and, on success, a JSON string under "result"
        // whose "results" entries hold index, document and relevance_score.
        Map<String, String> rerankResult = AIKnowledgeService.getInstance().rerank(contextMap, serviceNumber, params);
        LOG.info("KnowledgeService.dimensionLabelRerank# rerankResult === {}", rerankResult);
        if (CollectionUtils.isEmpty(rerankResult)) {
            LOG.info("KnowledgeService.dimensionLabelRerank# rerankResult is empty.");
            return resultData;
        }
        String status = rerankResult.get("status");
        if (HRStringUtils.equals(status, "success")) {
            String jsonStr = rerankResult.get("result");
            Map<String, Object> resultMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
            List<Map<String, Object>> rerankData = (List<Map<String, Object>>) resultMap.get("results");
            for (Map<String, Object> datum : rerankData) {
                int index = (int) datum.get("index");
                String label = (String) datum.get("document");
                Object relevanceScoreStr = datum.get("relevance_score");
                // A score is replaced only when the hit at that index still has the same label
                // text as the returned document; otherwise the vector score stays.
                SearchTargetDataResult searchTargetDataResult = resultData.get(index);
                if (searchTargetDataResult.getData() != null
                        && searchTargetDataResult.getData().get("label") != null
                        && HRStringUtils.equals(searchTargetDataResult.getData().get("label").toString(), label)) {
                    BigDecimal score = new BigDecimal(relevanceScoreStr.toString());
                    searchTargetDataResult.setScore(score);
                }
            }
        }
        // 按配置的重排相似度筛选数据
        BigDecimal relevanceScore = PjConfigService.getInstance().getReRankSimilarity();
        // A negative configured similarity turns the filter off and returns every hit.
        if (relevanceScore.compareTo(new BigDecimal("0.0")) < 0) {
            return resultData;
        }
        LOG.info("KnowledgeService.dimensionLabelRerank# relevanceScore from config is {}", relevanceScore);
        LOG.info("KnowledgeService.dimensionLabelRerank# result data before remove low score==={}", JSONObject.toJSONString(resultData));
        // For example, with a threshold of 0.5 and scores 0.62 and 0.41, only the 0.62 hit is
        // kept.
        resultData.removeIf(result -> result.getScore().compareTo(relevanceScore) < 0);
        LOG.info("KnowledgeService.dimensionLabelRerank# query label === {}, result data === {}", query, JSONObject.toJSONString(resultData));
        return resultData;
    }

    /**
     * Replaces all labels of one standard resume: the existing mapping rows and vector records are
     * deleted synchronously, then new labels are generated and written asynchronously through
     * addLabel.
     */
    public void candidateLabelNewOrUpdate(Long stdRsmId, String stdRsmMarkDown, String latestPositionName) {
        DynamicObject[] stdRsmAiLabels =
                StdRsmKnowledgeMappingService.getInstance().queryByFilter("id,knowledgeconfig.schemanumber", new QFilter[]{new QFilter("stdrsm", "=", stdRsmId)});
        if (null != stdRsmAiLabels && stdRsmAiLabels.length > 0) {
            LOG.info("candidateLabelNewOrUpdate   deleteAiLabel by size {}", stdRsmAiLabels.length);
            deleteAiLabel(stdRsmAiLabels, new HRBaseServiceHelper(
                    "recru_ai_stdrsm"));
        }
        try {
            // Any exception from label generation or from the put below (for example on an
            // immutable map) is logged and not rethrown, and the old labels are already gone at
            // that point.
            Map<String, List<String>> stdRsmLabelMap = StdRsmFeatureService.createStdRsmLabel(stdRsmMarkDown);
            // 设置最新任命岗
            stdRsmLabelMap.put("latestexp", Lists.newArrayList(latestPositionName));
            LOG.info("candidateLabelNewOrUpdate getAiLabel  {}", stdRsmLabelMap);
            // Returns before the new labels are written, because addLabel hands the work to
            // another thread.
            addLabel(stdRsmLabelMap, stdRsmId, "recru_standardresume");
        }catch (Exception e){
            LOG.warn("candidateLabelNewOrUpdate   add new error ", e);
        }
    }

    /**
     * Removes the given mapping rows from the table, then removes their vector records schema by
     * schema, using the mapping id as the vector id. Rows whose schema number is blank are left
     * alone in both places.
     */
    public void deleteAiLabel(DynamicObject[] mainToAiLabels, HRBaseServiceHelper serviceHelper) {
        if (null == mainToAiLabels || mainToAiLabels.length <= 0) {
            return;
        }
        Map<String, List<Long>> schemaAiIdMap = new HashMap<>();
        List<Long> deleteMainIdList = new ArrayList<>();
        Arrays.stream(mainToAiLabels).forEach(dynamicObject -> {
            String schemaNumber = dynamicObject.getString("knowledgeconfig.schemanumber");
            if (HRStringUtils.isBlank(schemaNumber)) {
                return;
            }
            // This is a get-or-create: the list is put back into the map after the id is added, so
            // repeated schema numbers accumulate into one list.
            List<Long> mainIdList = schemaAiIdMap.get(schemaNumber);
            if (CollectionUtils.isEmpty(mainIdList)) {
                mainIdList = new ArrayList<>();

            }
            mainIdList.add(dynamicObject.getLong("id"));
            deleteMainIdList.add(dynamicObject.getLong("id"));
            schemaAiIdMap.put(schemaNumber, mainIdList);
        });

        // The table delete runs first. An exception stops any remaining schema deletes and is only
        // logged, so this method never throws for these failures.
        try {
            serviceHelper.delete(deleteMainIdList.toArray());
            schemaAiIdMap.forEach((schema, schemaPositionAiIdList) -> {
                AIKnowledgeService.getInstance().batchDeleteKnowledgeData(schema, schemaPositionAiIdList);
            });
        } catch (Exception e) {
            LOG.warn("deleteAiLabel error ", e);
        }
    }

}
