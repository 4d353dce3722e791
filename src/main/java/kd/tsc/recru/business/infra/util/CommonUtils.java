/*
 * Shared helpers for recruitment logic. They retry a call until its result passes a check, extract
 * JSON from a fenced markdown block, read and write recru_param entries by number, compute age,
 * map a match percentage to a level code and complete image URLs. The methods are independent and
 * keep no state beyond the logger and the level constants.
 */
package kd.tsc.recru.business.infra.util;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

public class CommonUtils{
    private static final Log LOG = LogFactory.getLog(CommonUtils.class);
    /* 匹配度：完全匹配 */
    public static final String FULLY_MATCHED = "3";
    /* 匹配度：匹配 */
    public static final String MATCHED = "2";
    /* 匹配度：不匹配 */
    public static final String NOT_MATCHED = "1";
    /* 匹配度：极不匹配 */
    public static final String COMPLETELY_UNMATCHED = "0";

    /**
     * 失败重试，直到获取到合法值或达到最大重试次数为止
     *
     * @param supplier 取值函数
     * @param validator 结果校验，为空时不校验
     * @param maxRetry 最大重试次数
     * @return 最后一次获取的结果
     */
    public static <R> R callWithRetry(Supplier<R> supplier, Predicate<R> validator, int maxRetry){
        // Calls supplier up to maxRetry times with no pause, returning the first result the
        // validator accepts, or the first result at all when validator is null. If every attempt
        // fails, the last value assigned is returned. Example: three tries giving one invalid
        // value and then two exceptions return that invalid value. A maxRetry of zero or less
        // returns null without calling supplier.
        R result = null;
        for(int i = 0; i < maxRetry; i++){
            try{
                result = supplier.get();
                if(validator == null || validator.test(result)){
                    return result;
                }
                LOG.warn("Call returned invalid result, retrying... attempt {}/{}", i + 1, maxRetry);
            }catch(Exception e){
                LOG.warn("Call threw exception, retrying... attempt {}/{}", i + 1, maxRetry, e);
            }
        }
        return result;
    }

    /**
     * 提取markdown语法中的json数据
     * 
     * @param markdown markdown文本
     * @return json文本
     */
    public static String extractJsonFromMarkdown(String markdown){
        if(markdown == null || markdown.trim().isEmpty()){
            return null;
        }
        // 正则匹配 ```json ... ```
        Pattern pattern = Pattern.compile("```json\\s*(.*?)```", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(markdown);

        if(matcher.find()){
            return matcher.group(1).trim();
        }else{
            // 没有 ```json 的话直接认为整个就是JSON
            return markdown.trim();
        }
    }

    /**
     * 根据编码获取配置项值
     *
     * @param configNum 配置编码
     * @return 配置值
     */
    public static String getValueByConfigNum(String configNum){
        // Only the first row with this number is used, and no match gives "" rather than null.
        HRBaseServiceHelper paramHelper = new HRBaseServiceHelper("recru_param");
        DynamicObject[] paramDys =
            paramHelper.query("value", new QFilter[] {new QFilter("number", "=", configNum)});
        if(paramDys != null && paramDys.length > 0){
            return paramDys[0].getString("value");
        }else{
            return "";
        }
    }

    /**
     * 更新配置参数表
     * 
     * @param property 配置标识
     * @param propertyValue 配置值
     */
    public static void updateParamConfig(String property, String propertyValue){
        // Updates the row with this number, or inserts a new one when none exists; name is always
        // overwritten with the number.
        HRBaseServiceHelper paramHelper = new HRBaseServiceHelper("recru_param");
        DynamicObject config =
            paramHelper.queryOne("name,number,value", new QFilter("number", "=", property));
        if(null == config){
            config = paramHelper.generateEmptyDynamicObject();
        }
        config.set("number", property);
        config.set("name", property);
        config.set("value", propertyValue);
        paramHelper.save(new DynamicObject[] {config});
    }


    public static int calculateAge(Date birthDate){
        if(birthDate == null){
            throw new IllegalArgumentException("出生日期不能为空！");
        }

        // Date → LocalDate
        LocalDate birthLocalDate = birthDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

        LocalDate currentDate = LocalDate.now();

        if(birthLocalDate.isAfter(currentDate)){
            throw new IllegalArgumentException("出生日期不能在当前日期之后！");
        }

        // Counts only completed years, so someone whose birthday falls tomorrow still gets the age
        // from before that birthday.
        return Period.between(birthLocalDate, currentDate).getYears();
    }


    /**
     * 根据简历匹配度获取匹配标签
     * @param matchRate 匹配度
     * @return 匹配标签
     */
    public static String getMatchLevel(BigDecimal matchRate){
        LOG.info("getMatchLevel:matchRate={}", matchRate);
        if(matchRate == null){
            LOG.warn("getMatchLabel:匹配度不能为空！");
            return "";
        }

        // 保证范围在 0~100
        if(matchRate.compareTo(BigDecimal.ZERO) < 0 || matchRate.compareTo(BigDecimal.valueOf(100)) > 0){
            LOG.warn("getMatchLabel: 匹配度必须在 0~100 之间！");
            return "";
        }

        // Lower bounds are inclusive: 80 gives FULLY_MATCHED, 79.99 gives MATCHED, 40 gives
        // NOT_MATCHED and 39.9 gives COMPLETELY_UNMATCHED.
        if(matchRate.compareTo(BigDecimal.valueOf(80)) >= 0){
            return CommonUtils.FULLY_MATCHED;
        }else if(matchRate.compareTo(BigDecimal.valueOf(60)) >= 0){
            return CommonUtils.MATCHED;
        }else if(matchRate.compareTo(BigDecimal.valueOf(40)) >= 0){
            return CommonUtils.NOT_MATCHED;
        }else{
            return CommonUtils.COMPLETELY_UNMATCHED;
        }
    }

    public static String getImageFullUrl(String url) {
        // Null or empty URLs, and URLs already starting with http in any case (which includes
        // https), are returned unchanged. Other URLs are trimmed and resolved through UrlService.
        // The prefix check runs on the untrimmed string.
        return !HRStringUtils.isEmpty(url) && !isFullUrl(url) ? UrlService.getImageFullUrl(url.trim()) : url;
    }

    private static boolean isFullUrl(String url) {
        return startsWithIgnoreCase(url, "http");
    }

    public static boolean startsWithIgnoreCase(String str, String prefix) {
        // Locale.ROOT keeps the case conversion independent of the server's default locale. A null
        // str throws NullPointerException.
        return str.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT));
    }

}
