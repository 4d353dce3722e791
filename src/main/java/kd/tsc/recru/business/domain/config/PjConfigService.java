/*
 * Reads project-matching settings from a single recru_pjconfig record whose id is held in the
 * system config value pj_ai_config. Each getter resolves that id afresh through
 * getPjMatchConfigDefaultId, loads only the fields it needs through getConfig, and returns a fixed
 * default when no record comes back. Integer percentages are turned into two-decimal fractions.
 * The experience bands from getExpConfigList are then used by getExpCurrentScorePercent to map
 * scores to percentages. Nothing is cached, so every call queries again and the only shared state
 * is the singleton and the static helper.
 */
package kd.tsc.recru.business.domain.config;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.common.dto.ExpConfigDto;
import kd.tsc.recru.common.dto.PositionSelectPersonRuleConfigDto;

/**
 * 项目匹配设置配置
 *
 */
public class PjConfigService {

    private PjConfigService() {
    }

    /**
     * Created lazily; volatile so that the double-checked locking in getInstance hands other
     * threads a fully constructed object.
     */
    private static volatile PjConfigService instance;

    /**
     * Bound to the recru_pjconfig entity; every getter reads through it via getConfig, so all
     * settings come from the same record.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("recru_pjconfig");
    private static final Log LOG = LogFactory.getLog(PjConfigService.class);

    public static PjConfigService getInstance() {
        // The outer check avoids locking once the instance exists; the inner check, under the
        // class lock, stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (PjConfigService.class) {
                if (instance == null) {
                    instance = new PjConfigService();
                }
            }
        }
        return instance;
    }


    /**
     * 根据配置编号获取配置值
     */
    public static String getValueByConfig(String configName) {
        // Static and independent of the singleton; it logs the requested number and passes it
        // straight to CommonUtils.
        LOG.info("AIRecruitInterviewService getValueByConfig input: configName:{}", configName);
        return CommonUtils.getValueByConfigNum(configName);
    }

    public Long getPjMatchConfigDefaultId() {
        String value = CommonUtils.getValueByConfigNum("pj_ai_config");
        // A blank value yields 0, which the getters then use as the record id; a non-numeric value
        // makes parseLong throw NumberFormatException to the caller.
        if (HRStringUtils.isBlank(value)) {
            return 0L;
        }
        return Long.parseLong(value);
    }

    /**
     * 获取重排序开关
     */
    public Boolean getReRank() {
        // Null means no record was returned for the id, and the switch then defaults to off.
        DynamicObject dynamicObject = getConfig(getPjMatchConfigDefaultId(), "reranker");
        if (null == dynamicObject) {
            return false;
        }
        return dynamicObject.getBoolean("reranker");
    }

    public String getReRankModel() {
        DynamicObject dynamicObject = getConfig(getPjMatchConfigDefaultId(), "rerankermodel");
        if (null == dynamicObject) {
            return "";
        }
        return dynamicObject.getString("rerankermodel");
    }

    /**
     * 获取配置中设置的相似度
     *
     * @return 0 - 1
     */
    public BigDecimal getSimilarity() {
        // Only the missing-record case takes the 0.8 default; any stored value, even one outside 0
        // - 1, is returned unchanged.
        DynamicObject dynamicObject = getConfig(getPjMatchConfigDefaultId(), "similarity");
        if (null == dynamicObject) {
            return new BigDecimal("0.8");
        }
        return dynamicObject.getBigDecimal("similarity");
    }

    /**
     * 获取Re-rank之后给出的评分
     *
     * @return 0 - 1
     */
    public BigDecimal getReRankSimilarity() {
        // As with similarity, 0.6 applies only when no record is returned.
        DynamicObject dynamicObject = getConfig(getPjMatchConfigDefaultId(), "relevancescore");
        if (null == dynamicObject) {
            return new BigDecimal("0.6");
        }
        return dynamicObject.getBigDecimal("relevancescore");
    }

    /**
     * 获取职位匹配候选人结果，前端展示数
     * 取出一定数量再用于后续计算
     */
    public int getPositionGetPersonShowNum() {
        DynamicObject dynamicObject = getConfig(getPjMatchConfigDefaultId(), "showpersonnum");
        if (null == dynamicObject) {
            return 20;
        }
        return dynamicObject.getInt("showpersonnum");
    }

    /**
     * 获取TopK值
     * TopK获取一定数量后再进行过滤，展示给客户
     */
    public int getPositionGetTopKVal() {
        int defaultTopK = 10;
        /*
         *有历史数据，配置前，未在已有配置库中配置过，将出现异常
         */
        try {
            DynamicObject dynamicObject = getConfig(getPjMatchConfigDefaultId(), "topk");
            defaultTopK = dynamicObject.getInt("topk");
            // Non-positive stored values are replaced, so 0 or -5 both give 10 and callers always
            // receive at least 1.
            if (defaultTopK < 1) {
                defaultTopK = 10;
            }
        } catch (Exception e) {
            // Any failure, including a null record making getInt throw NullPointerException, is
            // logged as a warning and leaves the default of 10.
            LOG.warn("getPositionGetTopKVal has error:", e);
        }
        return defaultTopK;
    }

    /**
     * 获取配置中设置的权重
     *
     * @return 0 - 1
     */
    public Map<String, BigDecimal> getDimensionPercent() {
        DynamicObject dynamicObject = getConfig(getPjMatchConfigDefaultId(), "entryentity.dimensionkey,entryentity.weight");
        if (null == dynamicObject) {
            return new HashMap<>();
        }
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return new HashMap<>();
        }
        Map<String, BigDecimal> resultMap = new HashMap<>();
        dynamicObjectCollection.forEach(row -> {
            String dimensionKey = row.getString("dimensionkey");
            int weight = row.getInt("weight");
            // Weights are stored as whole percentages, so 35 becomes 0.35 and 7 becomes 0.07,
            // rounded half-up to two decimals; a repeated dimension key overwrites the earlier
            // row.
            BigDecimal divide = new BigDecimal(weight).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
            resultMap.put(dimensionKey, divide);
        });
        return resultMap;

    }

    /**
     * 获取配置中设置的规则
     */
    public List<PositionSelectPersonRuleConfigDto> getPositionGetPersonShowRule() {
        DynamicObject dynamicObject = getConfig(getPjMatchConfigDefaultId(), "configruleentity.matchname,configruleentity.matchnamekey,configruleentity.configrulelow,configruleentity.configrulehigh,configruleentity.show");
        if (null == dynamicObject) {
            return new ArrayList<>();
        }
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("configruleentity");
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return new ArrayList<>();
        }
        List<PositionSelectPersonRuleConfigDto> list = new ArrayList<>();
        dynamicObjectCollection.forEach(row -> {
            PositionSelectPersonRuleConfigDto dto = new PositionSelectPersonRuleConfigDto();
            String matchNameKey = row.getString("matchnamekey");
            ILocaleString matchName = row.getLocaleString("matchname");
            BigDecimal configRuleLow = row.getBigDecimal("configrulelow");
            BigDecimal configRuleHigh = row.getBigDecimal("configrulehigh");
            boolean show = row.getBoolean("show");

            // The bounds and the show flag are copied unchanged, and the multi-language name is
            // reduced to a single string.
            dto.setMatchName(matchName.getLocaleValue()).setMatchNameKey(matchNameKey)
                    .setConfigRuleLow(configRuleLow).setConfigRuleHigh(configRuleHigh)
                    .setShow(show);
            list.add(dto);
        });
        return list;

    }

    /**
     * 获取经验匹配配置
     */
    public List<ExpConfigDto> getExpConfigList() {
        DynamicObject dynamicObject = getConfig(getPjMatchConfigDefaultId(), "expconfigentity.explow,expconfigentity.exphigh,expconfigentity.exppercent");
        if (null == dynamicObject) {
            return new ArrayList<>();
        }
        List<ExpConfigDto> list = new ArrayList<>();
        // There is no empty check here; an empty collection simply produces an empty list.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("expconfigentity");
        dynamicObjectCollection.forEach(row -> {
            BigDecimal expLow = row.getBigDecimal("explow");
            BigDecimal expHigh = row.getBigDecimal("exphigh");
            int expPercent = row.getInt("exppercent");
            // exppercent is also a whole percentage, so 80 becomes 0.80.
            BigDecimal divide = new BigDecimal(expPercent).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
            ExpConfigDto dto = new ExpConfigDto();
            dto.setExpHigh(expHigh).setExpLow(expLow).setExpPercent(divide);
            list.add(dto);
        });
        return list;
    }

    /**
     * Maps each score to the percentage of the experience band that contains it.
     */
    public Map<BigDecimal, BigDecimal> getExpCurrentScorePercent(List<BigDecimal> scoreList) {

        List<ExpConfigDto> expConfigList = getExpConfigList();
        Map<BigDecimal, BigDecimal> map = new HashMap<>();
        scoreList.forEach(score -> {
            expConfigList.forEach(dto -> {
                BigDecimal expLow = dto.getExpLow();
                BigDecimal expHigh = dto.getExpHigh();
                BigDecimal expPercent = dto.getExpPercent();
                // Bands are open at the low end and closed at the high end. With bands 0-3 at 0.50
                // and 3-5 at 0.80, a score of 3 gets 0.50, 3.5 gets 0.80, and 0 matches nothing
                // and is left out of the map.
                if (score.compareTo(expLow) <= 0) {
                    return;
                }
                if (score.compareTo(expHigh) <= 0) {
                    // If bands overlap, the last matching band in list order wins. Scores that are
                    // equal in value but differ in scale, such as 3 and 3.0, stay separate keys,
                    // because BigDecimal equality counts scale.
                    map.put(score, expPercent);
                }
            });
        });
        return map;
    }


    /**
     * Fetches only the listed fields of the record with the given id; dotted names select fields
     * of entry rows.
     */
    private DynamicObject getConfig(Long id, String properties) {
        return HELPER.queryOne(properties, id);
    }
}
