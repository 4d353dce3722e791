/*
 * Replaces brace placeholders in an HTML string with two lookups: the text inside the braces is
 * mapped to a key, and that key is mapped to a value. Each replacement is HTML-escaped, while the
 * surrounding template is copied unescaped.
 */
package kd.tsc.recru.business.infra.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlTemplateParser {
    // 匹配模板中的占位符，支持空格和混合语言
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{([^}]+)\\}");

    // HTML 转义映射表
    private static final Map<Character, String> HTML_ESCAPE_MAP = new HashMap<>();
    static {
        HTML_ESCAPE_MAP.put('<', "&lt;");
        HTML_ESCAPE_MAP.put('>', "&gt;");
        HTML_ESCAPE_MAP.put('&', "&amp;");
        HTML_ESCAPE_MAP.put('"', "&quot;");
        HTML_ESCAPE_MAP.put('\'', "&#39;");
    }

    /**
     * 将 HTML 模板中的中文占位符替换为实际数据。
     *
     * @param htmlTemplate     HTML 模板字符串
     * @param chineseToEnglish 中文占位符到英文键的映射
     * @param englishToValue   英文键到实际值的映射
     * @return 替换后的 HTML 字符串
     */
    public String parseTemplate(String htmlTemplate, Map<String, String> chineseToEnglish, Map<String, Object> englishToValue) {
        if (htmlTemplate == null || htmlTemplate.isEmpty()) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(htmlTemplate);

        while (matcher.find()) {
            String chineseKey = matcher.group(1);

            // An unmapped placeholder keeps its full braced text, e.g. "{x}", which is then also
            // tried as a value key and otherwise written back as text.
            String englishKey = chineseToEnglish.containsKey(chineseKey)
                    ? chineseToEnglish.get(chineseKey)
                    : matcher.group(0);

            // A key that is present with a null value becomes the text "null" through
            // String.valueOf.
            String replacement = englishToValue.containsKey(englishKey)
                    ? String.valueOf(englishToValue.get(englishKey))
                    : englishKey;

            // Example: placeholder text mapped to key k, with k mapped to "A<B", gives "A&lt;B".
            replacement = escapeHtml(replacement);

            // quoteReplacement stops "$" and "\" in values from being read as group references by
            // appendReplacement.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }

        matcher.appendTail(result);
        return result.toString();
    }

    // 转义 HTML 特殊字符，并将换行占位符还原为 <br/>
    private String escapeHtml(String input) {
        if (input == null) {
            return "";
        }
        String placeholder = "__BR__";
        StringBuilder escaped = new StringBuilder();
        for (char c : input.toCharArray()) {
            if (HTML_ESCAPE_MAP.containsKey(c)) {
                escaped.append(HTML_ESCAPE_MAP.get(c));
            } else {
                escaped.append(c);
            }
        }
        // "__BR__" contains no escaped characters, so it survives escaping and becomes "<br/>";
        // because this runs after escaping, the tag itself stays unescaped.
        return escaped.toString().replace(placeholder, "<br/>");
    }


}
