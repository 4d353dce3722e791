/*
 * Masks free text by running every rule from MaskingRuleManager over it in list order. Each pass
 * reads the previous pass's output, and within a pass every match is replaced by the rule's
 * replacer output.
 */
package kd.tsc.recru.business.infra.logging.masker;

import java.util.List;
import java.util.regex.Matcher;

import kd.tsc.recru.business.infra.logging.MaskingRuleManager;
import kd.tsc.recru.common.entity.logging.MaskingRule;

/**
 * TEXT文本掩码
 */
public final class TextMasker {
    private TextMasker() {}

    /**
     * 内容敏感时对指定文本进行脱敏
     *
     * @param raw 文本
     * @return 脱敏后的文本
     */
    public static String mask(String raw) {
        // Null and empty input are returned unchanged.
        if (raw == null || raw.isEmpty()) return raw;
        String result = raw;
        List<MaskingRule> rules = MaskingRuleManager.getRules();
        for (MaskingRule rule : rules) {
            Matcher matcher = rule.getPattern().matcher(result);
            StringBuffer sb = new StringBuffer(result.length());
            while (matcher.find()) {
                String replacement = rule.getReplacer().apply(matcher);
                // quoteReplacement makes any $ or backslash in the replacer output literal, so it
                // is not read as a group reference.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(sb);
            result = sb.toString();
        }
        return result;
    }
}
