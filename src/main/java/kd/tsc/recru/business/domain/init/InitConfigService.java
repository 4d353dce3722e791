/*
 * Drives the first-time setup of the recruiting agent against a remote public service, and records
 * which setup scheme entries a user has marked complete. The default flow runs in a fixed order.
 * It generates a random app secret, stores it in the third-party app record and as a Base64
 * parameter, and exchanges it for an access token. It then pulls all public config items into a
 * key/value map, writes model secret keys and recruiting parameters from that map, and registers
 * the tenant. Every step reports problems by appending localized messages to one shared failure
 * list, and the flow stops at the first step that leaves that list non-empty.
 */
package kd.tsc.recru.business.domain.init;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.PasswordEncryptUtil;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.business.infra.util.HttpClientUtil;
import kd.tsc.recru.business.infra.util.InitConfigUtils;
import kd.tsc.recru.common.dto.ConfigItemDto;

public class InitConfigService {
    private static final Log LOG = LogFactory.getLog(InitConfigService.class);

    /**
     * Each mark record ties a scheme id to one of its entry ids, together with the org, the user
     * and the time of completion; the save and delete methods below work only through this helper.
     */
    private final HRBaseServiceHelper serviceHelperMarkRecord = new HRBaseServiceHelper("recru_schememark_record");
    private static final String APP_ID = "ai_recruit_agent";
    private static final String MODEL_CONFIG = "modelConfig"; // 模型配置key，存在多个模型配置用分号分隔，格式：modelId1::secretKey1;modelId2::secretKey2;,内部按照::切分，需要注意此分隔符

    /**
     * Parameter numbers copied from the public config map into recru_param by the default flow;
     * each one must be present and non-blank in that map, or a failure message is added for it.
     */
    private static final List<String> RECRU_PARAM_KEYS = Arrays.asList("txtinappid", "txtinappcode", "resumeformatcodeid",
            "recru_encrypt_public_key", "videoDomain",
            "sms_signId", "sms_apiUrl", "sms_appId", "sms_appSecret", "sms_templateId");

    /**
     * 保存方案标记记录
     */
    public String saveMarkRecordsByIds(Object schemeId, List<Long> itemEntryIdList) {

        // A null return means success, so an invalid input is reported as a localized message
        // rather than by an exception.
        if (schemeId == null || CollectionUtils.isEmpty(itemEntryIdList)) {
            return ResManager.loadKDString("输入参数不能为空！", "InitConfigService_13", "tsc-recru-business");
        }

        String errorMessage = null;
        try {
            // One new record per entry id, in list order; the org and the user come from the
            // current request context, so a call needs a logged-in request.
            DynamicObject[] markRecords = new DynamicObject[itemEntryIdList.size()];
            for (int i = 0; i < itemEntryIdList.size(); i++) {
                DynamicObject markRecord = serviceHelperMarkRecord.generateEmptyDynamicObject();
                markRecord.set("initialscheme", schemeId);
                markRecord.set("initialschemeentryid", itemEntryIdList.get(i));
                markRecord.set("org", RequestContext.get().getOrgId());
                markRecord.set("completeduser", UserServiceHelper.getCurrentUserId());
                markRecord.set("completedtime", new Date());
                markRecords[i] = markRecord;
            }
            LOG.info("saveMarkRecordsByIds save data size : {}", markRecords.length);
            // All records are saved in one batch; any exception becomes a generic message whose
            // details appear only in the log.
            serviceHelperMarkRecord.save(markRecords);
        } catch (Exception e) {
            LOG.warn("方案标记异常！", e);
            errorMessage = ResManager.loadKDString("方案标记异常,详情请看日志！", "InitConfigService_0", "tsc-recru-business");
        }

        return errorMessage;
    }

    /**
     * 删除方案标记记录
     * @param schemeId 方案 ID
     * @param itemEntryIdList 需要删除的方案标记entryid集合
     * @return String 错误信息，成功时为null
     * */
    public String deleteMarkRecordsByIds(Object schemeId, List<Long> itemEntryIdList) {
        if (schemeId == null || CollectionUtils.isEmpty(itemEntryIdList)) {
            return ResManager.loadKDString("输入参数不能为空！", "InitConfigService_13", "tsc-recru-business");
        }

        String errorMessage = null;
        try {
            // Both conditions must hold, so only the listed entries of this scheme are removed,
            // even if another scheme uses the same entry ids.
            QFilter filter = new QFilter("initialscheme", "=", schemeId);
            filter.and(new QFilter("initialschemeentryid", "in", itemEntryIdList));
            serviceHelperMarkRecord.deleteByFilter(new QFilter[]{filter});
            LOG.info("deleteMarkRecordsByIds filter {}", JSON.toJSONString(filter));
        } catch (Exception e) {
            LOG.warn("删除方案标记记录异常！", e);
            errorMessage = ResManager.loadKDString("删除方案标记记录异常,详情请看日志！", "InitConfigService_1", "tsc-recru-business");
        }

        return errorMessage;
    }

    /**
     * 更新初始化状态
     * @param status 初始化状态
     * @return String 错误信息
     * */
    public String updateInitStatus(String status) {

        // Stays false unless the service answers with data "true"; any exception falls through to
        // the generic failure message, and success returns an empty string rather than null.
        boolean isSuccess = false;
        try {
            // 校验公共服务基础域名
            List<String> failedMessageList = new ArrayList<>(10);
            // On failure the helper appends its reason to the list, which must then hold at least
            // one entry for get(0) to work.
            String publicServerDomainUrl = InitConfigUtils.getPublicServerDomainUrl(failedMessageList);
            if (HRStringUtils.isEmpty(publicServerDomainUrl)) {
                LOG.warn("获取公共服务基础域名失败:{}", JSON.toJSONString(failedMessageList));
                return failedMessageList.get(0);
            }

            String tenantId = RequestContext.get().getTenantId();
            String accountId = RequestContext.get().getAccountId();

            // 获取公共服务accessToken
            String accessToken = null;
            try {

                // Reads the secret that executeDefaultBaseInitConfig stored under
                // public_app_token_key, so default init must have run before a status update can
                // succeed.
                final String appTokenEncrypt = CommonUtils.getValueByConfigNum("public_app_token_key");
                if (HRStringUtils.isBlank(appTokenEncrypt)) {
                    return ResManager.loadKDString("智能招聘配置字典中找不到编码为%s的配置信息！", "InitConfigService_7", "tsc-recru-business", new Object[]{"public_app_token_key"});
                }
                // Reverses the Base64 encoding applied when the secret was stored; a malformed
                // value throws IllegalArgumentException, which the outer catch turns into the
                // generic failure message.
                final String appSecret = new String(Base64.getDecoder().decode(appTokenEncrypt), StandardCharsets.UTF_8);
                accessToken = InitConfigUtils.getAccessToken(APP_ID, appSecret, tenantId, accountId);
                LOG.info("accessToken: {}", accessToken == null ? "null" : accessToken.length());
            } catch (IOException e) {
                LOG.warn("获取accessToken失败！", e);
            }

            if (HRStringUtils.isEmpty(accessToken)) {
                return ResManager.loadKDString("获取accessToken失败！", "InitConfigService_3", "tsc-recru-business");
            }

            Map<String, String> headers = new HashMap<>(8);
            headers.put("tenantDomainName", UrlService.getDomainContextUrl());
            headers.put("accessToken", accessToken);
            Map<String, String> params = new HashMap<>(8);
            params.put("accountId", accountId);
            params.put("tenantDomainName", UrlService.getDomainContextUrl());
            params.put("status", status);
            // The domain context URL is sent both as a header and in the JSON body; 10 is passed
            // through to HttpClientUtil.postData unchanged.
            String result = HttpClientUtil.postData(JSON.toJSONString(params), publicServerDomainUrl + "/api/v1/tenant", headers, 10);
            LOG.info("更新公共服务初始化状态返回结果：{}", result);
            String data = InitConfigUtils.getDataFromResponse(result);
            // parseBoolean yields true only for "true" in any case; a null, "false" or any other
            // data value counts as failure.
            isSuccess = Boolean.parseBoolean(data);
        } catch (Exception e) {
            LOG.warn("更新公共服务初始化状态失败！", e);
        }

        return isSuccess ? "" : ResManager.loadKDString("更新公共服务初始化状态失败,详情请看日志！", "InitConfigService_2", "tsc-recru-business");
    }

    /**
     * 执行默认基础初始化配置:
     * 1、生成随机appSecret，更新第三方应用配置并保存到参数配置中
     * 2、获取公共服务accessToken
     * 3、获取公共服务所有配置项，返回结果data为key/value列表，
     *    其中modelConfig解析后保存到模型服务管理中，其余参数保存到参数管理中
     * 4、注册公共服务租户
     * @return List<String> 失败信息列表
     */
    public List<String> executeDefaultBaseInitConfig() {
        // Shared by every step below, each of which appends to it instead of throwing.
        final List<String> failedMessageList = new ArrayList<>(10);
        // 1 生成随机的appSecret
        final String appSecret = InitConfigUtils.getRandomAppSecret();
        // 2 更新第三方应用配置 app_token
        updateThirdAppConfig(appSecret, failedMessageList);
        // If the agent's third-party app record is missing, the new secret is never stored or sent
        // anywhere.
        if (!failedMessageList.isEmpty()) {
            return failedMessageList;
        }
        // 2.1 appSecretEncrypt
        final String appSecretEncrypt = Base64.getEncoder().encodeToString(appSecret.getBytes(StandardCharsets.UTF_8));
        // Stored reversibly, not hashed, because updateInitStatus must rebuild the plain secret to
        // request a token later.
        CommonUtils.updateParamConfig("public_app_token_key", appSecretEncrypt);
        final String tenantId = RequestContext.get().getTenantId();
        final String accountId = RequestContext.get().getAccountId();
        // 3 获取公共服务accessToken
        String accessToken;
        try {
            // Requested with the freshly generated secret, after the third-party app already holds
            // its salted hash.
            accessToken = InitConfigUtils.getAccessToken(APP_ID, appSecret, tenantId, accountId);
            LOG.info("accessToken: {}", accessToken == null ? "null" : accessToken.length());
        } catch (IOException e) {
            failedMessageList.add(ResManager.loadKDString("获取accessToken失败！", "InitConfigService_3", "tsc-recru-business"));
            LOG.warn("获取accessToken失败！", e);
            return failedMessageList;
        }

        // 4 获取公共服务所有配置信息
        final Map<String, String> configItemMap = getPublicServerAllConfigItem(accessToken, failedMessageList);
        // A null map means the failure message has already been added.
        if (configItemMap == null) {
            return failedMessageList;
        }
        // 5 设置模型服务默认密钥
        updateModelServiceConfig(configItemMap, failedMessageList);
        // Model keys are written before parameters; a model failure leaves the parameters and the
        // registration untouched.
        if (!failedMessageList.isEmpty()) {
            return failedMessageList;
        }
        // 6 保存参数配置
        saveParamConfig(RECRU_PARAM_KEYS, configItemMap, failedMessageList);
        if (!failedMessageList.isEmpty()) {
            return failedMessageList;
        }
        // 7 注册公共服务
        registerPublicServer(accessToken, tenantId, accountId, appSecret, failedMessageList);

        // Empty when every step succeeded; a failed registration shows up as its last message.
        return failedMessageList;
    }

    /**
     * 从配置项中获取值
     *
     * @param key:配置项key
     * @param configItemMap:配置项map
     * @param failedMessageList:失败信息列表
     * @return String: 配置项值
     */
    private String getValueFromConfigItem(final String key, final Map<String, String> configItemMap, final List<String> failedMessageList) {
        // A missing or whitespace-only value records a failure and yields null; otherwise the
        // value is returned trimmed, e.g. " abc " becomes "abc".
        final String value = configItemMap.get(key);
        if (value == null || value.trim().length() == 0) {
            failedMessageList.add(ResManager.loadKDString("公共服务中找不到编码为【%s】的配置信息！", "InitConfigService_4", "tsc-recru-business", new Object[]{key}));
            return null;
        }
        LOG.info("getValueFromConfigItem key: {}", key);
        return value.trim();
    }

    /**
     * 更新第三方应用
     */
    public void updateThirdAppConfig(String appSecret, List<String> failedMessageList) {
        QFilter qFilter = new QFilter("number", "=", APP_ID);
        // Looks up the app by its number equal to APP_ID; only the first matching record is
        // changed.
        DynamicObject[] thirdApp = BusinessDataServiceHelper.load("third_app", "id,number,syspwd", qFilter.toArray());
        if (thirdApp != null && thirdApp.length > 0) {
            // Only the salted hash of the secret is saved on the app record, never the plain
            // value.
            final String encrypted = PasswordEncryptUtil.getEncryptePasswordWithSalt(appSecret);
            thirdApp[0].set("syspwd", encrypted);
            SaveServiceHelper.save(thirdApp);
        } else {
            LOG.warn("updateThirdAppConfig query param : {}", qFilter);
            failedMessageList.add(ResManager.loadKDString("第三方应用中找不到名称为【AI招聘智能体】的配置信息！", "InitConfigService_5", "tsc-recru-business"));
        }
    }

    /**
     * 获取公共服务所有配置信息
     *
     * @param accessToken:获取的访问令牌
     * @param failedMessageList:失败信息列表
     * @return Map<String, String>: 配置项map
     */
    public Map<String, String> getPublicServerAllConfigItem(final String accessToken, List<String> failedMessageList) {
        // 调用公共服务接口获取公共服务所有配置信息
        String publicServerDomainUrl = InitConfigUtils.getPublicServerDomainUrl(failedMessageList);
        // The domain helper has already added the reason to the list.
        if (HRStringUtils.isEmpty(publicServerDomainUrl)) {
            return null;
        }
        Map<String, String> headers = new HashMap<>(8);
        headers.put("tenantDomainName", UrlService.getDomainContextUrl());
        headers.put("accessToken", accessToken);
        List<ConfigItemDto> configItemDtoList = new ArrayList<>(10);
        try {
            // GETs /api/v1/config/all; the response envelope is unwrapped by getDataFromResponse,
            // and an empty data part leaves the list empty.
            String result = HttpClientUtils.get(publicServerDomainUrl + "/api/v1/config/all", headers, null);
            LOG.info("Request public server return result length {}", result == null ? "null" : result.length());
            String data = InitConfigUtils.getDataFromResponse(result);
            if (HRStringUtils.isNotEmpty(data)) {
                configItemDtoList = JSON.parseArray(data, ConfigItemDto.class);
                // parseArray can return null, which is normalized to an empty list so the check
                // below handles it.
                configItemDtoList = configItemDtoList == null ? new ArrayList<>(10) : configItemDtoList;
            }
            LOG.info("Result json parse  {}", configItemDtoList.isEmpty() ? "empty" : configItemDtoList.size());
        } catch (Exception e) {
            LOG.warn("获取公共服务所有配置项失败！", e);
            // Every failure, including a parse error, collapses to an empty list, so callers see
            // one uniform message.
            configItemDtoList = new ArrayList<>(10);
        }
        if (configItemDtoList.isEmpty()) {
            failedMessageList.add(ResManager.loadKDString("获取公共服务所有配置项失败！", "InitConfigService_6", "tsc-recru-business"));
            return null;
        }

        // Null items, keys and values are dropped, and for a duplicate key the first value wins:
        // items a=1 then a=2 give {a=1}.
        Map<String, String> configItemMap = configItemDtoList.stream()
                .filter(item -> item != null && item.getKey() != null && item.getValue() != null)
                .collect(Collectors.toMap(ConfigItemDto::getKey, ConfigItemDto::getValue, (existing, replacement) -> existing)
        );
        LOG.info("Result json parse  {}", JSON.toJSONString(configItemMap.keySet()));
        return configItemMap;
    }

    /**
     * 更新模型服务默认密钥
     *
     * @param configItemMap:配置项map
     * @param failedMessageList:失败信息列表
     */
    public void updateModelServiceConfig(final Map<String, String> configItemMap, final List<String> failedMessageList) {
        // A missing modelConfig item adds its own message, so returning here still signals failure
        // to the caller.
        final String modelConfig = getValueFromConfigItem(MODEL_CONFIG, configItemMap, failedMessageList);
        if (modelConfig == null) {
            return;
        }
        // For "m1::k1;m2::k2" the split gives "m1::k1" and "m2::k2", which then map to {m1=k1,
        // m2=k2}.
        String[] modelConfigItems = modelConfig.split(";");
        final Map<String, String> modelConfigMap = new HashMap<>(16);
        for (String item : modelConfigItems) {
            String[] itemArr = item.split("::");
            // An entry like "m1" or "m1::k::x" does not give exactly two parts and is reported;
            // the loop keeps going, so every malformed entry gets its own message.
            if (itemArr.length != 2) {
                failedMessageList.add(ResManager.loadKDString("公共服务配置项【%s】中的【%s】配置格式错误！", "InitConfigService_8", "tsc-recru-business", new Object[]{MODEL_CONFIG, item}));
            } else {
                // If a model number repeats, the later secret key replaces the earlier one.
                modelConfigMap.put(itemArr[0], itemArr[1]);
            }
        }
        // Any message already in the shared list, not only one from this parse, stops the update
        // here.
        if (failedMessageList.size() > 0) {
            return;
        }
        QFilter qFilter = new QFilter("number", "in", modelConfigMap.keySet());
        DynamicObject[] aiServices = BusinessDataServiceHelper.load("aicc_service", "id, number, entryentity.secretKey", qFilter.toArray());
        // The update is all or nothing: the records found must match the parsed model numbers in
        // count, so one missing service means nothing is saved and the numbers are reported.
        if (aiServices != null && aiServices.length > 0 && aiServices.length == modelConfigMap.size()) {
            for (DynamicObject instance : aiServices) {
                String key = instance.getString("number");
                DynamicObjectCollection entry = instance.getDynamicObjectCollection("entryentity");
                // A service without entry rows is skipped but stays in the array that is saved.
                if (entry.isEmpty()) {
                    LOG.warn("updateModelServiceConfig [aicc_instance] {} entryentity is empty", key);

                    continue;
                }
                // Only the first entry row receives the secret key; any further rows keep their
                // old value.
                entry.get(0).set("secretKey", modelConfigMap.get(key));
            }

            try {
                SaveServiceHelper.save(aiServices);
            } catch (Exception e) {
                LOG.warn("更新模型服务失败！", e);
                failedMessageList.add(ResManager.loadKDString("更新模型服务配置失败！", "InitConfigService_10", "tsc-recru-business"));
            }
        } else {
            LOG.warn("updateModelServiceConfig [aicc_instance] query param : {}", qFilter);

            failedMessageList.add(ResManager.loadKDString("模型服务中编码为【%s】的配置信息与公共服务配置的数量不一致！", "InitConfigService_9", "tsc-recru-business", new Object[]{modelConfigMap.keySet()}));

        }
    }

    /**
     * 保存参数配置
     *
     * @param keys：参数key数组
     * @param configItemMap:配置项map
     * @param failedMessageList:失败信息列表
     */
    public void saveParamConfig(List<String> keys, final Map<String, String> configItemMap, final List<String> failedMessageList) {
        final QFilter qFilter = new QFilter("number", "in", keys);
        // Loads the existing recru_param rows whose number is one of the keys; rows that are not
        // found are created further below.
        DynamicObject[] txtInAppDynamicObjects = BusinessDataServiceHelper.load("recru_param", "id, number, name, value", qFilter.toArray());
        int i = 0;
        // Copy of the keys; removing each number found in the database leaves exactly the keys
        // that still need a new record.
        List<String> keysClone = new ArrayList<>(keys);
        if (txtInAppDynamicObjects != null && txtInAppDynamicObjects.length > 0) {
            DynamicObject[] saveDynamicObjects = new DynamicObject[keys.size()];

            for (DynamicObject txtInApp : txtInAppDynamicObjects) {
                String key = txtInApp.getString("number");
                keysClone.remove(key);
                // A missing value adds a failure message and leaves that existing record out of
                // the update.
                final String value = getValueFromConfigItem(key, configItemMap, failedMessageList);
                if (HRStringUtils.isNotEmpty(value)) {
                    txtInApp.set("value", value);
                    saveDynamicObjects[i++] = txtInApp;
                }
            }

            try {
                // Existing rows are updated here, while new rows are inserted with save below.
                SaveServiceHelper.update(Arrays.copyOf(saveDynamicObjects, i));
            } catch (Exception e) {
                LOG.warn("配置参数保存异常", e);
                failedMessageList.add(ResManager.loadKDString("配置参数保存异常，详情请看日志", "InitConfigService_11", "tsc-recru-business"));
            }
        }

        // 新增的key
        DynamicObject[] saveDynamicObjects = new DynamicObject[keysClone.size()];
        i = 0;
        for (String key : keysClone) {
            final String value = getValueFromConfigItem(key, configItemMap, failedMessageList);
            if (HRStringUtils.isNotEmpty(value)) {
                final DynamicObject txtInApp = BusinessDataServiceHelper.newDynamicObject("recru_param");
                txtInApp.set("number", key);
                txtInApp.set("name", key);
                txtInApp.set("value", value);
                saveDynamicObjects[i++] = txtInApp;
            }
        }
        try {
            SaveServiceHelper.save(Arrays.copyOf(saveDynamicObjects, i));
        } catch (Exception e) {
            LOG.warn("配置参数保存异常", e);
            failedMessageList.add(ResManager.loadKDString("配置参数保存异常，详情请看日志", "InitConfigService_11", "tsc-recru-business"));
        }
    }

    /**
     * 注册公共服务
     *
     * @param accessToken:获取的访问令牌
     * @param tenantId:租户ID
     * @param accountId:账号ID
     * @param appSecret:应用密钥
     * @param failedMessageList:失败信息列表
     */
    public void registerPublicServer(final String accessToken, final String tenantId, final String accountId, final String appSecret, final List<String> failedMessageList) {
        // On failure the domain helper has already added its reason, so nothing more is added
        // here.
        String publicServerDomainUrl = InitConfigUtils.getPublicServerDomainUrl(failedMessageList);
        if (HRStringUtils.isEmpty(publicServerDomainUrl)) {
            return;
        }
        boolean isSuccess = false;
        try {
            String companyName = System.getProperty(tenantId + "_tenantConf");
            LOG.info("companyName : {}", companyName);
            // The proxy user comes from InitAccountService.generateAccount and is sent with the
            // registration.
            String proxyUser = new InitAccountService().generateAccount();
            Map<String, String> headers = new HashMap<>(8);
            headers.put("tenantDomainName", UrlService.getDomainContextUrl());
            headers.put("accessToken", accessToken);
            Map<String, String> paramMap = new HashMap<>(8);
            paramMap.put("accountId", accountId);
            // The account is looked up from the current request; if none is found, an empty name
            // is sent.
            Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
            String accountName = account == null ? "" : account.getAccountName();
            paramMap.put("accountName", accountName);
            paramMap.put("proxyUser", proxyUser);
            paramMap.put("companyName", tenantId);
            paramMap.put("tenantDomainName", UrlService.getDomainContextUrl());
            paramMap.put("appId", APP_ID);
            paramMap.put("appSecret", appSecret);
            // 日志中不输出应用密钥
            Map<String, String> logParamMap = new HashMap<>(paramMap);
            logParamMap.remove("appSecret");
            LOG.info("注册租户入参：{}", JSON.toJSONString(logParamMap));
            String result = HttpClientUtil.postData(JSON.toJSONString(paramMap), publicServerDomainUrl + "/api/v1/tenant/register", headers, 10);
            LOG.info("注册租户返回结果：{}", result);
            String data = InitConfigUtils.getDataFromResponse(result);
            // As with the status update, only data "true" counts as a successful registration.
            isSuccess = Boolean.parseBoolean(data);
            LOG.info("注册租户是否成功：{}", isSuccess);
        } catch (Exception e) {
            LOG.warn("注册租户失败", e);
        }

        // Exceptions and non-true answers both end up here as a single generic message.
        if (!isSuccess) {
            failedMessageList.add(ResManager.loadKDString("注册租户失败,详情请看日志！", "InitConfigService_12", "tsc-recru-business"));
        }
    }

    /**
     * 更新公共服务配置项
     * @param configItemMap: 配置项map
     * @return List<String> 失败信息列表
     */
    public List<String> updateConfigItem(Map<String, String> configItemMap) {

        // configItemMap must be non-null; only its keys are logged, never its values.
        LOG.info("update public config items: {}", JSON.toJSONString(configItemMap.keySet()));
        final List<String> failedMessageList = new ArrayList<>(10);

        final List<String> paramKeys = new ArrayList<>(10);
        // The modelConfig key triggers the model secret update, which reads from the whole map;
        // every other key is queued for recru_param.
        configItemMap.forEach((key, value) -> {
            if (MODEL_CONFIG.equals(key)) {
                // 设置模型服务默认密钥
                updateModelServiceConfig(configItemMap, failedMessageList);
            } else {
                paramKeys.add(key);
            }
        });

        // Parameters are saved only when some key other than modelConfig was given; an empty
        // returned list means every update succeeded.
        if (paramKeys.size() > 0) {
            // 保存参数配置
            saveParamConfig(paramKeys, configItemMap, failedMessageList);
        }

        return failedMessageList;
    }
}
