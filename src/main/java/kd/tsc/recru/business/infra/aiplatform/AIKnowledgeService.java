/*
 * Bridges recruitment knowledge-base configuration to the platform's generative AI service by
 * calling its remote business services. addSchema turns each configuration record and its field
 * entry rows into a schema request, then writes the returned schema number back onto the record.
 * batchAddKnowledge, batchDeleteKnowledgeData and search then take that number to address the same
 * knowledge base. Most calls catch and log remote failures, so callers see an empty result rather
 * than an exception; rerank is the exception and lets failures propagate. The class holds no
 * mutable state and is used through one shared instance.
 */
package kd.tsc.recru.business.infra.aiplatform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tsc.recru.business.domain.config.PjConfigService;
import kd.tsc.recru.business.infra.util.HRMServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.common.entity.KnowledgeSchemaField;
import kd.tsc.recru.common.entity.KnowledgeSchemaParam;
import kd.tsc.recru.common.entity.SearchTargetDataResult;

/**
 * 自定义知识库服务
 */
public class AIKnowledgeService {

    private final static Log LOG = LogFactory.getLog(AIKnowledgeService.class);

    /**
     * Eager singleton; the private constructor below leaves getInstance as the only way to obtain
     * it.
     */
    private static final AIKnowledgeService EXT_KNOWLEDGE_AI_SERVICE = new AIKnowledgeService();

    private AIKnowledgeService() {
    }

    public static AIKnowledgeService getInstance() {
        return EXT_KNOWLEDGE_AI_SERVICE;
    }


    /**
     * 全量save schemaNumber
     *
     * @param knowledgeConfigs 自定义知识库配置
     */
    public void addSchema(DynamicObject[] knowledgeConfigs) {
        // Null or empty input is a no-op: no callback map is built and no remote call is made.
        if (null == knowledgeConfigs || knowledgeConfigs.length == 0) {
            return;
        }
        // Built once per call, and the same map instance is set on every schema request in this
        // batch.
        Map<String, Map<String, String>> mserviceMap = createKnowledgeCallBack();
        Arrays.stream(knowledgeConfigs).forEach(dynamicObject -> {
            String schemaNumber = dynamicObject.getString("schemanumber");
            // Records that already carry a schema number are skipped, so calling this again on the
            // same array only saves schemas for records still missing one. The return only leaves
            // the lambda and moves on to the next record.
            if (!HRStringUtils.isBlank(schemaNumber)) {
                return;
            }
            // 定义存放知识库字段的集合
            List<KnowledgeSchemaField> fieldList = new ArrayList<>();
            // 定义传入GPT的参数对象
            KnowledgeSchemaParam knowledgeSchemaParam = new KnowledgeSchemaParam();
            knowledgeSchemaParam.setRepoId(dynamicObject.getLong("id"));
            knowledgeSchemaParam.setRepoName(dynamicObject.getString("name"));
            knowledgeSchemaParam.setRepoNumber(dynamicObject.getString("number"));
            knowledgeSchemaParam.setRepoType(dynamicObject.getString("repotype"));
            knowledgeSchemaParam.setVectorModel(dynamicObject.getString("vectormodel"));
            knowledgeSchemaParam.setExternal(true);
            knowledgeSchemaParam.setMserviceCallBack(mserviceMap);
            // The list is attached before it is filled. This works because the request is
            // serialized only after the entry loop below has added every field to this same list.
            knowledgeSchemaParam.setFields(fieldList);
            // 遍历entryentity构建的集合
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            entryEntity.forEach(field -> {
                long fieldId = field.getLong("id");
                String fieldName = field.getString("fieldname");
                String dataType = field.getString("datatype");
                boolean embedIndex = field.getBoolean("embedindex");
                boolean fullIndex = field.getBoolean("fullindex");
                KnowledgeSchemaField knowledgeSchemaField = new KnowledgeSchemaField();
                knowledgeSchemaField.setFieldId(fieldId);
                knowledgeSchemaField.setFieldKey(fieldName);
                // The entry's field name serves as both the key and the display name of the schema
                // field.
                knowledgeSchemaField.setFieldName(fieldName);
                knowledgeSchemaField.setFieldType(dataType);
                knowledgeSchemaField.setVectorIndexEnable(embedIndex);
                knowledgeSchemaField.setFullIndexEnable(fullIndex);
                fieldList.add(knowledgeSchemaField);
            });
            //完成字段的构建，正式发送-----
            LOG.info("start to save schema by param {}", JSONObject.toJSONString(knowledgeSchemaParam));
            // A failure for one record is logged and that record keeps a blank schema number,
            // while the remaining records are still processed.
            try {
                schemaNumber = (String) HRMServiceHelper.invokeBizService("ai", "gai", "GaiSKService", "saveSchema", JSONObject.toJSONString(knowledgeSchemaParam));
            } catch (Exception e) {
                LOG.warn("saveSchema error ", e);
                return;
            }
            LOG.info(" save schema  result  {}", schemaNumber);
            // A blank reply leaves the record unchanged. A value is only set on the in-memory
            // object; nothing in this method saves it.
            if (!HRStringUtils.isBlank(schemaNumber)) {
                dynamicObject.set("schemanumber", schemaNumber);
            }
        });
    }


    /**
     * 批量添加知识
     *
     * @param schemaNumber
     * @param keyList
     * @param data
     */
    public void batchAddKnowledge(String schemaNumber, List<String> keyList, List<List<Object>> data) {
        // schemaNumber is the value addSchema obtained. The key list and the rows in data are
        // forwarded unchanged in one JSON request. Errors are only logged, so the caller gets no
        // signal that the add failed.
        Map<String, Object> param = new HashMap<>();
        param.put("schemaNumber", schemaNumber);
        param.put("fieldKeys", keyList);
        param.put("data", data);
        try {
            HRMServiceHelper.invokeBizService("ai", "gai", "GaiSKDataService", "batchAddKnowledge", JSONObject.toJSONString(param));
        } catch (Exception e) {
            LOG.warn("batchAddKnowledge error ", e);

        }
    }


    /**
     * 批量删除知识记录
     *
     * @param schemaNumber
     * @param knowledgeDataIdList
     */
    public void batchDeleteKnowledgeData(String schemaNumber, List<Long> knowledgeDataIdList) {
        // Deletes by knowledge record id within the schema. As in batchAddKnowledge, a failed call
        // is only logged and never reported to the caller.
        Map<String, Object> param = new HashMap<>();
        param.put("schemaNumber", schemaNumber);
        param.put("knoDataIds", knowledgeDataIdList);
        try {
            HRMServiceHelper.invokeBizService("ai", "gai", "GaiSKDataService", "batchDeleteKnowledge", JSONObject.toJSONString(param));
        } catch (Exception e) {
            LOG.warn("batchDeleteKnowledgeData error ", e);
        }
    }


    /**
     * 知识库查询接口  查询一个 返回多个相似的
     *
     */
    public List<SearchTargetDataResult> search(String schemaNumber, String query) {
        Map<String, Object> param = new HashMap<>();
        param.put("query", query);
        param.put("repoSchemaNumber", schemaNumber);
        // The similarity threshold and top-K count are read from PjConfigService on every call
        // rather than passed in by the caller.
        param.put("similarity", PjConfigService.getInstance().getSimilarity());
        param.put("topK", PjConfigService.getInstance().getPositionGetTopKVal());

        // Never returns null. The list stays empty on a blank reply or on any exception, including
        // a parse failure, and is filled only once the whole reply has parsed.
        List<SearchTargetDataResult> result = new ArrayList<>();
        LOG.info("start search param {}", param);
        LOG.info("kd.tsc.recru.business.infra.aiplatform.ExtKnowledgeAiService.search start search param {}", JSON.toJSONString(param));
        String json;
        try {
            json = (String) HRMServiceHelper.invokeBizService("ai", "gai", "GaiSKService", "vectorSearch", JSONObject.toJSONString(param));
            LOG.info("search result {}", json);
            if (HRStringUtils.isBlank(json)) {
                return result;
            }
            // The anonymous TypeReference subclass keeps the generic type, so fastjson builds
            // SearchTargetDataResult elements rather than plain JSON objects.
            Type listType = new TypeReference<List<SearchTargetDataResult>>() {
            }.getType();
            List<SearchTargetDataResult> arrayLists = JSON.parseObject(json, listType);

            result.addAll(arrayLists);
        } catch (Exception e) {
            LOG.warn("search  error ", e);
        }
        return result;

    }


    /**
     * GPT回调方法配置
     */
    private Map<String, Map<String, String>> createKnowledgeCallBack() {
        // Each entry tells the AI service which service and method of this app to call back:
        // "dataStateCallback" for data state changes and "searchCallBack" for recall. Both point
        // to IAiRecruKnowledgeDataCallBackService under cloud tsc and app recru. A new map is
        // built on each call.
        Map<String, Map<String, String>> mServiceMap = new HashMap<>();
        //状态回调
        Map<String, String> callBackMap = new HashMap<>();
        callBackMap.put("cloudId", "tsc");
        callBackMap.put("appId", "recru");
        callBackMap.put("serviceName", "IAiRecruKnowledgeDataCallBackService");
        callBackMap.put("methodName", "dataStateCallBack");
        mServiceMap.put("dataStateCallback", callBackMap);

        //召回回调
        Map<String, String> searchMap = new HashMap<>();
        searchMap.put("cloudId", "tsc");
        searchMap.put("appId", "recru");
        searchMap.put("serviceName", "IAiRecruKnowledgeDataCallBackService");
        searchMap.put("methodName", "searchCallBack");
        mServiceMap.put("searchCallBack", searchMap);
        return mServiceMap;
    }


    /**
     * 语义检索重排
     * @param contextMap 上下文
     * @param serviceNumber 业务服务编号
     * @param params 请求参数
     * @return 业务结果
     */
    public Map<String, String> rerank(Map<String ,String> contextMap,String serviceNumber ,Map<String, Object> params) {
        LOG.info("ExtKnowledgeAiService.rerank# rerank param: contextMap={},serviceNumber={},params={}",
                contextMap,serviceNumber,params);
        // Unlike the other remote calls here, this one has no catch, so a failure of the aicc
        // syncService call propagates to the caller. The reply is cast unchecked to a string map.
        Map<String ,String > result = (Map<String, String>) HRMServiceHelper.invokeBizService("ai",
                "aicc", "AiccService", "syncService", contextMap,
                serviceNumber, JSONObject.toJSONString(params));
        LOG.info("ExtKnowledgeAiService.rerank# rerank result is {}", result);
        return result;
    }


    /**
     * 获取gai中的向量化模型
     * @return 向量话模型
     */
    public List<Map<String, String>> getEmbeddingModel() {
        // Calls DispatchServiceHelper directly instead of HRMServiceHelper and passes no
        // arguments.
        Map<String ,Object > result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "ai", "gai", "GaiRagService", "queryIndexMethod");
        if (null == result) {
            LOG.warn("ExtKnowledgeAiService#getEmbeddingModel result is null");
            return new ArrayList<>();
        }
        Object resultStatus = result.get("status");
        // Only an explicit Boolean false counts as failure; a missing or non-Boolean status falls
        // through to reading data.
        if (resultStatus instanceof Boolean && !((boolean) resultStatus) ) {
            LOG.warn("ExtKnowledgeAiService#getEmbeddingModel result is false {}", JSONObject.toJSONString(result));
            return new ArrayList<>();
        }
        Object dataObject = result.get("data");
        Type type = new TypeReference<List<Map<String, String>>>() {
        }.getType();
        // The data value is serialized back to JSON and re-parsed, so whatever structure the
        // service returned becomes a list of string-to-string maps.
        return JSONObject.parseObject(JSONObject.toJSONString(dataObject), type);
    }
}
