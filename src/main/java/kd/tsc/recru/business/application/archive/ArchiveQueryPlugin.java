/*
 * Answers assistant actions about person archives by calling a remote archive service and writing
 * the JSON-serialized answer back into the params map under "data". invokeAction picks a branch by
 * action name, and most branches go through composeAndInvokeArchiveService. That method builds a
 * personId/type map and hands it to getDataByInvokeArchiveService, which calls
 * invokeArchiveService and unwraps the response's "data" field. invokeArchiveService adds the
 * current user's openId and dispatches through the platform's integration service using a
 * configured connection number. getPersonCardInfoList chains a name search with one permission
 * lookup per person found.
 */
package kd.tsc.recru.business.application.archive;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tsc.recru.business.infra.util.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询人员档案信息及是否有查看权限
 */
public class ArchiveQueryPlugin implements IGPTAction {

    private static final Log LOG = LogFactory.getLog(ArchiveQueryPlugin.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        // An unrecognised action leaves data null, so String.valueOf stores the text "null" under
        // "data".
        Object data = null;
        if ("personCardInfoList".equals(action)) {
            data = getPersonCardInfoList(params.get("personName")).toJSONString(); // 查询档案列表
        } else if ("personCardInfo".equals(action)) {
            data = JSONObject.toJSONString(getPersonCardInfo(params.get("personId"), params.get("openId")));  // 候选人基础信息卡片
        } else if ("personPermission".equals(action)) {
            data = JSONObject.toJSONString(getPersonPermission(params.get("personId")));  // 查询档案权限
        } else if ("getPersonCardInfoDetailService".equals(action)) {
            // "types" is a JSON array string, and each element is both the service type and the
            // result key, e.g. ["talentLabel","x"] gives {"talentLabel":...,"x":...}. The action
            // name itself is passed as the service name.
            JSONArray types = JSONObject.parseArray(params.get("types"));
            JSONObject resultObj = new JSONObject();
            for (int i = 0; i < types.size(); i++) {
                String type = types.getString(i);
                Object result = composeAndInvokeArchiveService(action, params.get("personId"), type);
                resultObj.put(type, result);
            }
            data = resultObj.toJSONString();  // 按类型查询人才分析卡片
        } else if ("invokeArchiveService".equals(action)) {
            data = String.valueOf(composeAndInvokeArchiveService(params.get("serviceName"), params.get("personId"), params.get("type")));  // 调用指定的档案服务
        } else if ("getArchiveLink".equals(action)) {
            data = CommonUtils.getValueByConfigNum("shr_archive_link") + "&openId=" + params.get("openId"); // 档案链接
        } else if ("getPersonByName".equals(action)) {
            data = JSONObject.toJSONString(getPersonByName(params.get("personName")));  // 候选人查询
        }
        // The incoming map is changed and returned rather than copied, so it must be mutable and
        // the caller sees the added "data" key.
        params.put("data", String.valueOf(data));
        return params;
    }

    /**
     * 按姓名查询人员，并筛选出有档案权限的人员
     */
    public JSONObject getPersonCardInfoList(String personName) {
        JSONObject data = new JSONObject();
        String shrArchiveLink = CommonUtils.getValueByConfigNum("shr_archive_link");
        JSONObject personResult = getPersonByName(personName);
        // getPersonByName yields null when the remote call throws or the response carries no
        // "data".
        if (personResult == null) {
            data.put("total", "0");
            data.put("havePermissionCount", 0);
            data.put("havePermissionPersonList", null);
            return data;
        }
        // total is the search's own count of matches, not the number with permission, and is
        // stored as a string.
        data.put("total", personResult.getInteger("total").toString());
        JSONArray personList = personResult.getJSONArray("personlist");
        Integer havePermissionCount = 0;
        JSONArray havePermissionPersonList = new JSONArray();
        // Each listed person costs a separate remote call to getPersonIdByOpenId, so one page of
        // up to 10 results means up to 10 extra calls.
        for (Object person: personList) {
            JSONObject personObj = (JSONObject) person;
            String openId = personObj.getString("openId");
            JSONObject personIdObj = getPersonIdByOpenId(openId);
            // 有档案权限时
            if (personIdObj != null && "y".equals(personIdObj.getString("permission"))) {
                // The base link gets "&openId=" appended, so the configured value is expected to
                // already contain a query string.
                personObj.put("archiveLink", shrArchiveLink + "&openId=" + openId);
                personObj.put("personId", personIdObj.getString("personId"));
                havePermissionPersonList.add(personObj);
                havePermissionCount++;
            }
        }
        // Here the count is stored as a string, whereas the empty branch above stores the integer
        // 0.
        data.put("havePermissionCount", havePermissionCount.toString());
        data.put("havePermissionPersonList", havePermissionPersonList);
        return data;
    }

    /**
     * Serializing and re-parsing the result turns any returned type into a JSONObject before
     * "data" is read. Any exception is logged and yields null, so callers see failure and missing
     * data the same way.
     */
    public Object getDataByInvokeArchiveService(String serviceName, Map<String, Object> methodParams) {
        try {
            Object result = invokeArchiveService(serviceName, methodParams);

            JSONObject resultObj = JSON.parseObject(JSONObject.toJSONString(result));
            return resultObj.get("data");
        } catch (Exception e) {
            LOG.error("invoke s-hr error: ", e);
        }
        return null;
    }

    /**
     * 调用档案服务
     */
    public Object invokeArchiveService(String serviceName, Map<String, Object> methodParams) {
        // The remote facade expects the service name and its arguments wrapped together, with the
        // arguments under "param".
        Map<String, Object> requestParams = new HashMap<>(10);
        requestParams.put("serviceName", serviceName);
        requestParams.put("param", methodParams);
        // This line runs after methodParams is placed in requestParams, but the same map object is
        // referenced, so userOpenId still reaches the request. The caller's map is modified too.
        methodParams.put("userOpenId", RequestContext.get().getUserOpenId());
        LOG.info("invoke s-hr params: param={}", requestParams);

        String integrationShrNumber = CommonUtils.getValueByConfigNum("integration_shr_number");
        // The arguments are the configured integration connection number, the facade endpoint, the
        // wrapped request and a null final argument.
        Object result = DispatchServiceHelper.invokeBizService(
                "isc",
                "iscb",
                "IscMetaSchemaService",
                "callService",
                new Object[]{
                        integrationShrNumber,
                        "facade://com.kingdee.shr.base.syssetting.app.MSFServiceFacade:processService",
                        requestParams,
                        null
                }
        );

        LOG.info("invoke s-hr result: {}", result);

        return result;
    }

    /**
     * 组装并调用档案服务
     */
    public Object composeAndInvokeArchiveService(String serviceName, String personId, String type) {
        Map<String, Object> methodParams = new HashMap<>(10);
        methodParams.put("personId", personId);
        // An empty or null type is omitted, so for example getPersonBaseInfoService receives only
        // personId.
        if (StringUtils.isNotEmpty(type)) {
            methodParams.put("type", type);
        }
        return getDataByInvokeArchiveService(serviceName, methodParams);
    }

    /**
     * 获取候选人基本卡片信息
     */
    public Map<String, Object> getPersonCardInfo(String personId, String openId) {
        // These are two independent remote calls, and either result may be null on its own without
        // affecting the other.
        Object baseInfo = composeAndInvokeArchiveService("getPersonBaseInfoService", personId, null);
        Object talentLabel = composeAndInvokeArchiveService("getPersonCardInfoDetailService", personId, "talentLabel");

        Map<String, Object> cardInfo = new HashMap<>(10);
        cardInfo.put("baseInfo", baseInfo);
        cardInfo.put("talentLabel", talentLabel);
        // Despite its key, this entry holds the archive link for the given openId, built the same
        // way as in getArchiveLink.
        cardInfo.put("havePermission", CommonUtils.getValueByConfigNum("shr_archive_link") + "&openId=" + openId);
        return cardInfo;
    }

    /**
     * 获取候选人权限
     */
    public Boolean getPersonPermission(String personId) {
        // A null result or a missing nested "data" object throws inside the try, and the method
        // then logs and answers false.
        JSONObject cardInfo = (JSONObject) composeAndInvokeArchiveService("getPersonCardInfoService", personId, null);
        try {
            return cardInfo.getJSONObject("data").getBoolean("havePermission");
        } catch (Exception e) {
            LOG.warn("getPersonPermission error: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 根据姓名查询人员供AI助手使用
     */
    public JSONObject getPersonByName(String personName) {
        Map<String, Object> param = new HashMap<>(10);
        Map<Object, Object> dataParam = new HashMap<>(10);
        // Only the first page is requested, with at most 10 people.
        dataParam.put("limit", 10);
        dataParam.put("needTotal", 5);
        dataParam.put("page", 1);
        dataParam.put("personName", personName);
        param.put("data", dataParam);
        return (JSONObject) getDataByInvokeArchiveService("TalentSearchDataQuery", param);
    }

    /**
     * 根据openId查询personId
     */
    public JSONObject getPersonIdByOpenId(String openId) {
        Map<String, Object> param = new HashMap<>(10);
        param.put("openId", openId);
        // This calls invokeArchiveService directly, so the whole response is returned with
        // personId and permission at top level, and exceptions are not caught here.
        Object result = invokeArchiveService("getPersonIdByXTId", param);
        if (result == null) {
            return null;
        }
        return JSON.parseObject(JSONObject.toJSONString(result));
    }
}
