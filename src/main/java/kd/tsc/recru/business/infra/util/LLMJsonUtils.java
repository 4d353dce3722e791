/*
 * Turns model-generated text into fastjson objects or arrays. parseJson strips a ```json fence,
 * trims real and escaped newlines at both ends, then lets processExternalNewlines escape stray
 * quotes and drop escaped newlines outside string values before parsing. parseJsonArray instead
 * cuts out the first balanced [...] block and strips escape characters. When the first parse
 * throws, both methods retry once after removing literal backslash-n pairs and unescaping \", and
 * any further failure returns null.
 */
package kd.tsc.recru.business.infra.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.annotation.Nullable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LLMJsonUtils {
    private static final Log log = LogFactory.getLog(LLMJsonUtils.class);
    /**
     * 解析Json
     */
    @Nullable
    public static JSONObject parseJson(String jsonStr) {
        log.info("AiRecruitPublishService.parseJson start input {}", jsonStr);
        try {
            if (HRStringUtils.isBlank(jsonStr)) {
                log.error("AiRecruitPublishService.parseJson jsonStr is blank");
                return null;
            }
            // jsonStr is reassigned here, so the catch-block retry works on the cleaned text when
            // parsing failed. It works on the raw input only when the cleaning itself threw.
            jsonStr = extractAndCleanJson(jsonStr);

            if (HRStringUtils.isBlank(jsonStr)) {
                log.error("AiRecruitPublishService.parseJson after extractAndCleanJson is blank");
                return null;
            }

            return JSON.parseObject(jsonStr);
        } catch (Exception e){
            try {
                if (jsonStr == null || jsonStr.isEmpty()) {
                    return null;
                }

                // Removes every two-character backslash-n sequence and turns each backslash-quote
                // into a plain quote. This lets text that was escaped as a whole parse as JSON.
                String unescaped = jsonStr.replace("\\n", "").replace("\\\"", "\"");
                return JSON.parseObject(unescaped);
            } catch (Exception e2) {
                log.error("AiRecruitPublishService.parseJson {} parse json error ", jsonStr, e2);
                return null;
            }
        }
    }

    /**
     * 解析Json数组
     */
    @Nullable
    public static JSONArray parseJsonArray(String jsonStr) {

        try {
            if (HRStringUtils.isBlank(jsonStr)) {
                return null;
            }

            // Yields null when no complete top-level array is found.
            jsonStr = extractAndCleanJsonArray(jsonStr);

            if (HRStringUtils.isBlank(jsonStr)) {
                return null;
            }

            return JSON.parseArray(jsonStr);
        } catch (Exception e){
            try {
                if (jsonStr == null || jsonStr.isEmpty()) {
                    return null;
                }

                String unescaped = jsonStr.replace("\\n", "").replace("\\\"", "\"");
                return JSON.parseArray(unescaped);
            } catch (Exception e2) {
                log.warn("{} parse json error ", jsonStr, e2);
                return null;
            }
        }
    }

    /**
     * 1. 获取[]中的字符串
     * 2. 去掉\n,\r\n,\t等字符
     * 3. 去掉\
     */
    public static String extractAndCleanJsonArray(String input) {
        // 1. 去除 ```json 和 ```
        if (input.contains("```json")) {
            // The fence is stripped only when the ```json marker is present. A bare ``` fence
            // without the language tag is left as it is.
            input = input.replace("```json", "").replace("```", "");
        }

        // 2. 找到最外层 [ 和与之匹配的 ] 的位置
        int bracketCount = 0;
        // start is the first '[' seen at depth 0, and end is where the depth falls back to 0. The
        // scan stops there, so later arrays are ignored. Brackets inside string values are counted
        // too. Example: "text [1,[2]] more" gives start 5 and end 11.
        int start = -1;
        int end = -1;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '[') {
                if (bracketCount == 0) {
                    start = i;
                }
                bracketCount++;
            } else if (c == ']') {
                bracketCount--;
                if (bracketCount == 0) {
                    end = i;
                    break;
                }
            }
        }

        // An unclosed '[' leaves end at -1, so no array is extracted and null is returned.
        if (start >= 0 && end > start) {
            // 3. 删除起始符 [ 之前和结束符 ] 之后的内容
            return replaceNotNeedChar(input, start, end);
        }
        return null;
    }

    /**
     * 去除包裹在{}外的前后双引号
     */
    public static String removeFirstAndLastQuotes(String result) {
        // Blank input is returned unchanged and untrimmed. Otherwise one quote before a leading {
        // and one after a trailing } are removed. For example, "{"a":1}" wrapped in quotes becomes
        // {"a":1}.
        if (!HRStringUtils.isBlank(result)) {
            result = result.trim();
            if (result.startsWith("\"{")) {
                result = result.replaceFirst("^\"\\{", "{");
            }
            if (result.endsWith("}\"")) {
                result = result.replaceFirst("}\\\"$", "}");
            }
        }
        return result;
    }

    /**
     * 提取并清理给定字符串中的JSON部分。
     *
     * 此方法首先检查输入字符串是否包含"```json"标记，如果包含，则删除该标记及其结尾的标记。
     * 然后去除首尾的空白字符和换行符（包括转义形式的换行），
     * 最后处理引号外的转义换行并转义字符串内部未转义的双引号。
     *
     * @param input 包含JSON对象的原始字符串。
     * @return 返回清理后的JSON字符串。
     */
    public static String extractAndCleanJson(String input) {
        // 1. 去除 ```json 和 ```
        if (input.contains("```json")) {
            input = input.replace("```json", "").replace("```", "");
        }

        // 2. 去除开头和结尾的空白字符以及换行符，包括转义形式的"\n"
        input = input.trim();
        // Each pass removes either one real newline or the two-character backslash-n sequence at
        // the edge, then retrims. This continues until neither form remains at that end.
        while (input.startsWith("\n") || input.startsWith("\\n")) {
            if (input.startsWith("\n")) {
                input = input.substring(1).trim();
            } else if (input.startsWith("\\n")) {
                input = input.substring(2).trim();
            }
        }

        while (input.endsWith("\n") || input.endsWith("\\n")) {
            if (input.endsWith("\n")) {
                input = input.substring(0, input.length() - 1).trim();
            } else if (input.endsWith("\\n")) {
                input = input.substring(0, input.length() - 2).trim();
            }
        }

        return processExternalNewlines(input);
    }

    /**
     * Walks the text once, tracking whether it is inside a string value and whether the previous
     * character was an unpaired backslash. It rewrites only quotes and escaped newlines and copies
     * everything else.
     */
    private static String processExternalNewlines(String jsonStr) {
        StringBuilder result = new StringBuilder();
        boolean inQuotes = false;
        boolean escaped = false;

        for (int i = 0; i < jsonStr.length(); i++) {
            char c = jsonStr.charAt(i);
            // A backslash is copied and arms escaped. A second backslash straight after it falls
            // through to the last branch, where it is copied and escaped is reset.
            if (c == '\\' && !escaped) {
                escaped = true;
                result.append(c);
            } else if (c == '"' && !escaped) {
                if (inQuotes) {
                    // Potential end of quoted text, check for JSON structure characters
                    boolean shouldEnd = false;
                    boolean inEscaped = false;
                    // Looks ahead past whitespace and backslash-n pairs for the next real
                    // character. A closing quote must be followed by :, comma, } or ] to end the
                    // string.
                    for (int j = i + 1; j < jsonStr.length(); j++) {
                        char nextChar = jsonStr.charAt(j);
                        if (Character.isWhitespace(nextChar)) continue; // Skip whitespaces
                        if (nextChar == '\\') {
                            inEscaped = true;
                            continue;
                        }
                        if (inEscaped && (nextChar == 'n')) {
                            inEscaped = false;
                            continue;
                        }
                        if (nextChar == ':' || nextChar == ',' || nextChar == '}' || nextChar == ']') {
                            shouldEnd = true;
                            break;
                        }
                        break; // Stop on any other character
                    }

                    // Otherwise the quote is treated as part of the text and gets a backslash.
                    // Example: in {"a":"say "hi" now"} the quotes around hi are escaped because h
                    // and a space followed by n come next, while the quote before } closes the
                    // value. A quote with nothing after it is also escaped.
                    if (shouldEnd) {
                        inQuotes = false;
                    } else {
                        result.append('\\'); // Escape this closing quote
                    }
                } else {
                    inQuotes = true;
                }
                result.append(c);
            } else if (escaped && (c == 'n')) {
                if (!inQuotes) {
                    // Outside the quotes, remove the "\n"
                    result.deleteCharAt(result.length() - 1);
                } else {
                    // Inside the quotes, keep the "\n"
                    result.append("n");
                }
                escaped = false;
            } else {
                result.append(c);
                escaped = false; // Reset escape state
            }
        }

        return result.toString();
    }

    /**
     * Keeps input[start..end] inclusive. It then runs three unescaping passes, to unwrap up to
     * three levels of escaping, and finally deletes every real newline, carriage return, tab and
     * backslash, including those inside string values. Example: [\"a\"] becomes ["a"].
     */
    public static String replaceNotNeedChar(String input, int start, int end) {
        String jsonPart = input.substring(start, end + 1);

        // 3. 去除转义的换行符，还原转义的双引号和反斜杠
        for (int i = 0; i < 3; i++) { // 可能需要多次替换以处理嵌套的转义
            jsonPart = jsonPart.replace("\\n", "").replace("\\\"", "\"").replace("\\\\", "\\");
        }

        // 4. 使用正则表达式去除换行、回车、制表符和反斜杠
        jsonPart = jsonPart.replaceAll("[\\n\\r\\t]", "").replaceAll("\\\\", "").trim();

        return jsonPart;
    }

}
