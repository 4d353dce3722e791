/*
 * Holds an ordered list of regex rules, each paired with a function that builds the replacement
 * from the match. The list is filled once in the static block and handed out read-only, so the
 * text masker masks phone-like digit runs before e-mail addresses.
 */
package kd.tsc.recru.business.infra.logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.tsc.recru.common.entity.logging.MaskingRule;

/**
 * 掩码规则管理
 */
@SuppressWarnings({
        /** 不需要通知ide插件 */
        "java:S2204"
})
public final class MaskingRuleManager {
    private static final List<MaskingRule> RULES = new ArrayList<>();
    static {
        // For 13812345678 the optional prefix group matches the empty string, group 2 is 138 and
        // group 3 is 5678, giving 138****5678; a leading +86 would be kept as the prefix.
        RULES.add(new MaskingRule(Pattern.compile("(\\+?\\d{0,3})?(\\d{3})\\d{4}(\\d{4})"), m -> {
            String prefix = m.group(1) == null ? "" : m.group(1);
            return prefix + m.group(2) + "****" + m.group(3);
        }));
        RULES.add(new MaskingRule(
                Pattern.compile("([A-Za-z0-9_.+-])([A-Za-z0-9_.+-]*?)@([A-Za-z0-9.-]+)"),
                m -> m.group(1) + "***@" + m.group(3)
        ));
    }

    private MaskingRuleManager() {}

    /**
     * 获取所有规则
     *
     * @return 掩码规则
     */
    public static List<MaskingRule> getRules() {
        return Collections.unmodifiableList(RULES);
    }
}
