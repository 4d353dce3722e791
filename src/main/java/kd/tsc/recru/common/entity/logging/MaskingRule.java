/*
 * One text-masking rule: a pattern and the function that builds the replacement for each match.
 */
package kd.tsc.recru.common.entity.logging;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 掩码规则
 */
public class MaskingRule {
    private final Pattern pattern;
    private final Function<Matcher, String> replacer;

    public MaskingRule(Pattern pattern, Function<Matcher, String> replacer) {
        this.pattern = pattern;
        this.replacer = replacer;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public Function<Matcher, String> getReplacer() {
        return replacer;
    }
}
