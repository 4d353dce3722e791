/*
 * Static helpers for a recruitment initialization scheme and for the setup calls made while it
 * runs. A scheme holds an "itemgroup" collection of steps, and each step holds a
 * "recru_initentry_items" collection of task items. Completion is judged by comparing the enabled,
 * required items with rows in recru_schememark_record. getAccessToken first calls getAppToken and
 * then exchanges that app token for an access token for the current user, posting JSON to login
 * endpoints on the current domain. The domain helpers read the serverDomain and pubServerRouter
 * config entries, normalize their slashes and join them, adding a localized message to the
 * caller's list when either entry is missing.
 */
package kd.tsc.recru.business.infra.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.auditlog.LoginResult;
import kd.bos.mservice.form.auditlog.TokenResult;
import kd.bos.openapi.common.constant.HttpStatus;
import kd.bos.openapi.common.util.RandomUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.HttpClientUtils;

/**
 * 初始化配置公共方法类
 */
public class InitConfigUtils {

    /**
     * The only shared state. The token methods log lengths rather than the token-bearing values
     * themselves.
     */
    private static final Log LOG = LogFactory.getLog(InitConfigUtils.class);

    /**
     * 判断是否存在标记记录
     */
    public static boolean existSchemeMarkRecord(Object schemeId) {
        QFilter qFilter = new QFilter("initialscheme", "=", schemeId);
        // Answers with an existence query, so no record rows are loaded. It is true when at least
        // one mark record points at the scheme id.
        return QueryServiceHelper.exists("recru_schememark_record", qFilter.toArray());
    }

    /**
     * 获取初始化方案信息
     */
    public static DynamicObject getInitialScheme(Object schemeId) {
        QFilter qFilter = new QFilter("id", "=", schemeId);
        // Only id, bizapp, number, name and enable are loaded. Callers that need other scheme
        // properties, such as itemgroup, must load them separately.
        return BusinessDataServiceHelper.loadSingleFromCache("recru_initscheme", "id,bizapp,number,name,enable", qFilter.toArray());
    }

    /**
     * 删除已禁用项目分组
     */
    public static void removeDisEnableItemGroup(DynamicObjectCollection itemGroupCard) {
        // Steps to drop are collected first and removed after the loop, because removing entries
        // inside the for-each would disturb the iteration.
        List<DynamicObject> deleteStep = new ArrayList<>(10);
        for (DynamicObject oneStep : itemGroupCard) {
            DynamicObjectCollection itemsEntry = oneStep.getDynamicObjectCollection("recru_initentry_items");
            int temp = 0;
            for (DynamicObject row : itemsEntry) {
                boolean itemIsEnable = row.getBoolean("itemenabled");
                if (!itemIsEnable) {
                    temp++;
                }
            }
            // temp counts the disabled items in the step. A step is dropped only when every item
            // is disabled. For example, 3 of 3 disabled removes it and 2 of 3 keeps it. Because 0
            // >= 0, a step with no items is removed as well.
            if (temp >= itemsEntry.size()) {
                LOG.info("removeDisEnableItemGroup deleteStep name : {}", oneStep.getString("stepname"));
                deleteStep.add(oneStep);
            }
        }
        itemGroupCard.removeAll(deleteStep);
    }

    /**
     * 删除已禁用的任务项
     */
    public static void removeDisEnableTaskItem(DynamicObjectCollection taskItems) {
        // Uses the same collect-then-remove pattern. The caller's collection is changed in place,
        // and only disabled items are removed.
        List<DynamicObject> deleteItems = new ArrayList<>(10);
        for (DynamicObject taskItem : taskItems) {
            boolean itemEnabled = taskItem.getBoolean("itemenabled");
            if (!itemEnabled) {
                LOG.info("removeDisEnableTaskItem deleteItems name : {}", taskItem.getString("itemname"));
                deleteItems.add(taskItem);
            }
        }
        taskItems.removeAll(deleteItems);
    }

    /**
     * 判断初始化方案是否执行完成
     */
    public static boolean finishedInitScheme(DynamicObject scheme) {
        DynamicObjectCollection itemGroupCard = scheme.getDynamicObjectCollection("itemgroup");
        // Flattens the items of all steps and keeps the primary keys of items that are both
        // required (initconfigmustset) and enabled. Each key is cast to Long.
        List<Long> entryIds = itemGroupCard.stream()
                .map(itemStep -> itemStep.getDynamicObjectCollection("recru_initentry_items"))
                .flatMap(Collection::stream)
                .filter(taskItem -> {
                    boolean mustSet = taskItem.getBoolean("initconfigmustset");
                    boolean enabled = taskItem.getBoolean("itemenabled");
                    return mustSet && enabled;
                })
                .map(taskItem -> (Long) taskItem.getPkValue())
                .collect(Collectors.toList());
        // With no required, enabled items, the scheme is reported as unfinished rather than
        // trivially finished.
        if (entryIds.isEmpty()) {
            LOG.info("finishedInitScheme方法中启用且必须设置的任务项ID集合为空");
            return false;
        }
        DynamicObject lastItemGroupCard = itemGroupCard.get(itemGroupCard.size() - 1);
        DynamicObjectCollection lastTaskItems = lastItemGroupCard.getDynamicObjectCollection("recru_initentry_items");
        DynamicObject lastTaskItem = lastTaskItems.isEmpty() ? null : lastTaskItems.get(lastTaskItems.size() - 1);
        // The last item of the last step is counted as done without needing a mark record, but
        // only when it is itself required and enabled.
        boolean lastItemIsMustSet = lastTaskItem != null && lastTaskItem.getBoolean("initconfigmustset") && lastTaskItem.getBoolean("itemenabled");
        QFilter qFilter = new QFilter("initialscheme", "=", scheme.getPkValue());
        qFilter.and(new QFilter("initialschemeentryid", "in", entryIds));
        // Only mark records of this scheme whose entry id is among the required, enabled items are
        // counted.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("recru_schememark_record", "id", qFilter.toArray());
        LOG.info("finishedInitScheme recru_schememark_record size : {}", dynamicObjectCollection.size());
        LOG.info("finishedInitScheme entryIds size : {}", entryIds.size());
        // Example: 4 required, enabled items, a required last item and 3 matching mark records
        // give 3 + 1 == 4, so the result is true. With 2 records, 3 != 4, so it is false.
        return dynamicObjectCollection.size() + (lastItemIsMustSet ? 1 : 0) == entryIds.size();
    }

    /**
     * 登录并获取access_token
     */
    public static String getAccessToken(String appId, String appSecret, String tenantId, String accountId) throws KDException, IOException {
        // getAppToken throws KDException instead of returning an empty token, so this call must
        // succeed before the login request is built.
        String appToken = getAppToken(appId, appSecret, tenantId, accountId);
        LOG.info("appToken: {}", (appToken == null) ? "null" : appToken.length());
        Map<String, String> paramMap = new HashMap<>(16);
        paramMap.put("apptoken", appToken);
        // Logs in as the current request's user, identified by numeric id (usertype UserId,
        // logintype 2). The app secret travels under the key appSecuret.
        paramMap.put("user", RequestContext.get().getCurrUserId() + "");
        paramMap.put("logintype", "2");
        paramMap.put("usertype", "UserId");
        paramMap.put("appSecuret", appSecret);
        paramMap.put("tenantid", tenantId);
        paramMap.put("accountId", accountId);
        paramMap.put("language", "zh_CN");
        String url = UrlService.getDomainContextUrl() + "/api/login.do";
        LOG.info("getAccessToken url: {}", url);
        String accessTokenResult = HttpClientUtils.postjson(url, null, JSON.toJSONString(paramMap));
        LoginResult accessData = JSONObject.parseObject(accessTokenResult, LoginResult.class);
        // Unlike getAppToken, a reply without data yields null rather than an exception, so
        // callers must check the result.
        if (null == accessData || null == accessData.getData()) {
            return null;
        }
        return accessData.getData().getAccess_token();
    }

    /**
     * 获取apptoken
     * getAppToken 登录获取app_token
     */
    public static String getAppToken(String appId, String appSecret, String tenantId, String accountId) throws KDException, IOException {
        Map<String, String> tokenParam = new HashMap<>(16);
        tokenParam.put("appId", appId);
        tokenParam.put("appSecret", appSecret);
        tokenParam.put("tenantid", tenantId);
        tokenParam.put("accountId", accountId);
        tokenParam.put("language", "zh_CN");
        String url = UrlService.getDomainContextUrl() + "/api/getAppToken.do";
        LOG.info("kd.tsc.recru.business.infra.util.InitConfigUtils.getAppToken param url: {}, appId: {} ,tenantId: {} ,accountId: {}", url, appId, tenantId, accountId);
        // The same endpoint host comes from UrlService.getDomainContextUrl() as in getAccessToken.
        // The body is the JSON form of tokenParam.
        String result = HttpClientUtils.postjson(url, null, JSON.toJSONString(tokenParam));
        // 响应中包含app_token，只记录长度
        LOG.info("kd.tsc.recru.business.infra.util.InitConfigUtils.getAppToken response: {}", (result == null) ? "null" : result.length());
        TokenResult tokenResult = JSONObject.parseObject(result, TokenResult.class);
        // A missing reply, missing data, or a null or empty app_token all raise KDException with
        // the methodInvocation code.
        if (null == tokenResult || tokenResult.getData() == null || tokenResult.getData().getApp_token() == null || StringUtils.isEmpty(tokenResult.getData().getApp_token())) {
            throw new KDException(BosErrorCode.methodInvocation, new Object[]{"no accessToken returned"});
        }
        return tokenResult.getData().getApp_token();
    }

    /**
     * 生成固定格式的密码字符串
     * 格式为 Recru!@# + 当前年份 + 10位随机字符
     */
    public static String getRandomAppSecret() {
        Calendar calendar = Calendar.getInstance();
        // The result has the 8-character prefix, then the four-digit year, then 10 random
        // characters. In a year such as 2030 that makes 22 characters.
        return "Recru!@#" + calendar.get(Calendar.YEAR) + RandomUtil.getRandomString(10);
    }

    /**
     * 判断步骤是否是最后一步
     */
    public static boolean isEndInitStep(DynamicObject scheme, String currentStep) {
        DynamicObjectCollection itemGroupCard = scheme.getDynamicObjectCollection("itemgroup");
        // currentStep is a zero-based step index given as text, so with 5 steps "4" is the last.
        // Empty or null input gives false, and non-numeric text throws NumberFormatException from
        // Integer.parseInt.
        return !StringUtils.isEmpty(currentStep) && (Integer.parseInt(currentStep) == (itemGroupCard.size() - 1));
    }

    /**
     * 当返回数据中的code为200时，返回其中的data
     */
    public static String getDataFromResponse(String json) {
        JSONObject response = JSONObject.parseObject(json);
        // The code field is cast to Integer and compared with the HTTP OK status code. Any other
        // code, or a null parse result, returns null. data is returned as its string form.
        if (response != null && HttpStatus.OK.getStatusCode() == ((Integer) response.get("code")).intValue()) {
            return response.getString("data");
        }
        return null;
    }

    /**
     * 通过配置字典获取公共服务基础域名
     */
    public static String getPublicServerDomainNoProtocol(List<String> failedMessageList) {
        // Unlike getPublicServerDomainUrl, no http or https scheme is added here, so the domain is
        // used as configured.
        String publicServerDomain = CommonUtils.getValueByConfigNum("serverDomain");

        if(HRStringUtils.isEmpty(publicServerDomain)) {
            LOG.warn("智能招聘配置字典中找不到serverDomain的配置信息！");
            failedMessageList.add(ResManager.loadKDString("智能招聘配置字典中找不到编码为%s的配置信息！",
                    "InitConfigService_7", "tsc-recru-business", "serverDomain"));
            return null;
        }

        String urlSuffix = "/";
        if(publicServerDomain.endsWith(urlSuffix)) {
            // Only one trailing slash is removed, so "a.com//" becomes "a.com/".
            publicServerDomain = publicServerDomain.substring(0, publicServerDomain.length() - 1);
        }

        String publicServerRouter = CommonUtils.getValueByConfigNum("pubServerRouter");

        if(HRStringUtils.isEmpty(publicServerRouter)) {
            LOG.warn("智能招聘配置字典中找不到publicServerRouter的配置信息！");
            failedMessageList.add(ResManager.loadKDString("智能招聘配置字典中找不到编码为%s的配置信息！",
                    "InitConfigService_7", "tsc-recru-business", "publicServerRouter"));
            return null;
        }

        // The router is normalized to exactly one leading slash and no single trailing slash.
        // Example: domain "a.com/" and router "api/" give "a.com" + "/api" = "a.com/api".
        if(!publicServerRouter.startsWith(urlSuffix)) {
            publicServerRouter = urlSuffix + publicServerRouter;
        }

        if(publicServerRouter.endsWith(urlSuffix)) {
            publicServerRouter = publicServerRouter.substring(0, publicServerRouter.length() - 1);
        }

        String result = publicServerDomain + publicServerRouter;

        LOG.info("获取公共服务基础域名为：{}", result);

        return result;

    }

    /**
     * Builds the same domain-plus-router string as getPublicServerDomainNoProtocol but ensures it
     * starts with a scheme. On a missing config entry it adds the localized message to
     * failedMessageList and returns null.
     */
    public static String getPublicServerDomainUrl(List<String> failedMessageList) {
        String publicServerDomainUrl = CommonUtils.getValueByConfigNum("serverDomain");

        if(StringUtils.isEmpty(publicServerDomainUrl)) {
            LOG.warn("智能招聘配置字典中找不到serverDomain的配置信息！");
            failedMessageList.add(ResManager.loadKDString("智能招聘配置字典中找不到编码为%s的配置信息！",
                    "InitConfigService_7", "tsc-recru-business", "serverDomain"));
            return null;
        }

        String urlPrefix = "https://";
        String urlPrefix1 = "http://";
        if(!publicServerDomainUrl.startsWith(urlPrefix) && !publicServerDomainUrl.startsWith(urlPrefix1)) {
            publicServerDomainUrl = urlPrefix + publicServerDomainUrl;
        }

        String urlSuffix = "/";
        if(publicServerDomainUrl.endsWith(urlSuffix)) {
            publicServerDomainUrl = publicServerDomainUrl.substring(0, publicServerDomainUrl.length() - 1);
        }

        String publicServerRouter = CommonUtils.getValueByConfigNum("pubServerRouter");

        if(StringUtils.isEmpty(publicServerRouter)) {
            LOG.warn("智能招聘配置字典中找不到publicServerRouter的配置信息！");
            failedMessageList.add(ResManager.loadKDString("智能招聘配置字典中找不到编码为%s的配置信息！",
                    "InitConfigService_7", "tsc-recru-business", "publicServerRouter"));
            return null;
        }

        if(!publicServerRouter.startsWith(urlSuffix)) {
            publicServerRouter = urlSuffix + publicServerRouter;
        }

        if(publicServerRouter.endsWith(urlSuffix)) {
            publicServerRouter = publicServerRouter.substring(0, publicServerRouter.length() - 1);
        }

        String result = publicServerDomainUrl + publicServerRouter;

        LOG.info("获取公共服务基础域名为：{}", result);

        return result;

    }

    /**
     * One method serves both directions: reverse true runs Encrypters.decode on the input, and
     * false runs Encrypters.encode.
     */
    public static String encode(String secretKey, boolean reverse) {
        if (reverse) {
            return Encrypters.decode(secretKey);
        }
        return Encrypters.encode(secretKey);
    }
}
