/*
 * Looks up interview-practice configuration records and their types in recru_edu_intvconfig and
 * recru_edu_intvcfgtype. getInterviewConfig turns a list of config numbers into names and ids for
 * three slots: difficulty, interview round and company style. The slot is chosen by the numeric
 * prefix of each number. createInterviewConfigDtos pairs those ids with three config-type records
 * to build DTOs. The two query methods resolve batches of ids back to records keyed by id. All
 * methods are static and share only the static helpers and the logger.
 */
package kd.tsc.recru.business.domain.edu.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.common.dto.edu.interviewConfigDto;

public class InterviewConfigService {

    private static final Log LOG = LogFactory.getLog(InterviewConfigService.class);

    private static final HRBaseServiceHelper CONFIG_SERVICE_HELPER = new HRBaseServiceHelper(
            "recru_edu_intvconfig");

    private static final HRBaseServiceHelper CONFIG_TYPE_SERVICE_HELPER = new HRBaseServiceHelper(
            "recru_edu_intvcfgtype");

    /**
     * 根据面试配置的code获取配置详情
     */
    public static Map<String, Object> getInterviewConfig(List<String> config) {
        LOG.info("getInterviewConfig. config:{}", config);
        // The result holds either errMsg alone, or input (slot to config name) together with
        // configValue2Id (slot id key to record id); an empty list returns it empty.
        Map<String, Object> result = new HashMap<>(16);
        Map<String, Object> input = new HashMap<>(16);
        //recru_edu_intvconfig.id  id
        Map<String, Long> configValue2Id = new HashMap<>(16);
        if (config.isEmpty()) {
            return result;
        }
        // Duplicates are removed only for the query; the loop below still walks the original list
        // in order.
        Set<String> configNumbers = new HashSet<>(config);
        //recru_edu_intvconfig.number  配置
        Map<String, DynamicObject> configMap = new HashMap<>(16);
        DynamicObject[] configDys = CONFIG_SERVICE_HELPER.query("id,name,number", new QFilter[]{new QFilter("number",
                "in", configNumbers.toArray())});

        // When none of the numbers exist, the error message replaces the normal output, so callers
        // must check errMsg before reading input.
        if (configDys == null || configDys.length == 0) {
            result.put("errMsg", ResManager.loadKDString("未查询到面试配置!", "InterviewManageApp_5",
                    "tsc-recru-business", new Object[0]));
            return result;
        }

        for (DynamicObject dy : configDys) {
            configMap.put(dy.getString("number"), dy);
        }

        // 按编码前缀区分难度、面试轮次、公司风格
        for (String item : config) {
            // Numbers the query did not return are skipped silently, leaving their slot absent.
            DynamicObject configDy = configMap.get(item);
            if (configDy == null) {
                continue;
            }
            // The slot comes from the digits before the first underscore, so 1045_x gives 1045,
            // which falls in 1040-1060 and fills interview_round. A prefix outside all three
            // ranges is ignored, a non-numeric prefix throws NumberFormatException, and a later
            // number in the same range overwrites an earlier one.
            int code = Integer.parseInt(item.split("_")[0]);
            if (code >= 1020 && code <= 1030) {
                input.put("difficulty", configDy.getString("name"));
                configValue2Id.put("difficulty_id", configDy.getLong("id"));
            } else if (code >= 1040 && code <= 1060) {
                input.put("interview_round", configDy.getString("name"));
                configValue2Id.put("interview_round_id", configDy.getLong("id"));
            } else if (code >= 1070 && code <= 1090) {
                input.put("company_style", configDy.getString("name"));
                configValue2Id.put("company_style_id", configDy.getLong("id"));
            }
        }

        result.put("input", input);
        result.put("configValue2Id", configValue2Id);
        return result;
    }

    public static DynamicObject getConfigTypeByNumber(String number) {
        return CONFIG_TYPE_SERVICE_HELPER.queryOne("id,name,number",
                new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * Arguments pair by position: the first type goes with difficulty_id, the second with
     * interview_round_id and the third with company_style_id, and the list keeps that order. A
     * slot missing from configValue2Id gives a null config id, while the type records must be
     * non-null.
     */
    public static List<interviewConfigDto> createInterviewConfigDtos(DynamicObject configTypeDy1, DynamicObject configTypeDy2, DynamicObject configTypeDy3, Map<String, Long> configValue2Id) {
        List<interviewConfigDto> configs = new ArrayList<>(10);
        interviewConfigDto interviewConfigDto1 = new interviewConfigDto();
        interviewConfigDto interviewConfigDto2 = new interviewConfigDto();
        interviewConfigDto interviewConfigDto3 = new interviewConfigDto();
        interviewConfigDto1.setConfigTypeId(configTypeDy1.getLong("id"));
        interviewConfigDto1.setConfigId(configValue2Id.get("difficulty_id"));
        interviewConfigDto2.setConfigTypeId(configTypeDy2.getLong("id"));
        interviewConfigDto2.setConfigId(configValue2Id.get("interview_round_id"));
        interviewConfigDto3.setConfigTypeId(configTypeDy3.getLong("id"));
        interviewConfigDto3.setConfigId(configValue2Id.get("company_style_id"));
        configs.add(interviewConfigDto1);
        configs.add(interviewConfigDto2);
        configs.add(interviewConfigDto3);
        return configs;
    }

    public static Map<Long, DynamicObject> queryConfigValuesByConfigValueIds(List<Long> allConfigValueIds) {
        LOG.info("queryConfigValuesByConfigValueIds. allConfigValueIds:{}", allConfigValueIds);
        HRBaseServiceHelper intvConfigServiceHelper = new HRBaseServiceHelper("recru_edu_intvconfig");
        Map<Long, DynamicObject> intvConfigMap = new HashMap<>(16);
        // An empty id list skips the query and returns an empty map; repeated or unknown ids yield
        // one entry or none.
        if (!allConfigValueIds.isEmpty()) {
            DynamicObject[] intvConfigDys = intvConfigServiceHelper.query("id,name", new QFilter[]{new QFilter(
                    "id", "in", allConfigValueIds.toArray())});
            for (DynamicObject dy : intvConfigDys) {
                intvConfigMap.put(dy.getLong("id"), dy);
            }
        }
        return intvConfigMap;
    }

    public static Map<Long, DynamicObject> queryConfigTypesByConfigTypeIds(List<Long> allConfigTypeIds) {
        LOG.info("queryConfigTypesByConfigTypeIds. allConfigTypeIds:{}", allConfigTypeIds);
        HRBaseServiceHelper intvCfgTypeServiceHelper = new HRBaseServiceHelper("recru_edu_intvcfgtype");
        Map<Long, DynamicObject> configTypeMap = new HashMap<>(16);
        // Same pattern as for config values, but each type record also carries its number.
        if (!allConfigTypeIds.isEmpty()) {
            DynamicObject[] configTypeDys = intvCfgTypeServiceHelper.query("id,name,number", new QFilter[]{new
                    QFilter("id", "in", allConfigTypeIds.toArray())});
            for (DynamicObject dy : configTypeDys) {
                configTypeMap.put(dy.getLong("id"), dy);
            }
        }
        return configTypeMap;
    }
}
