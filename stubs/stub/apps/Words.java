package stub.apps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in support: the word overlap that the knowledge search and rerank stand-ins use in place of the
 * platform's vector model. Text is cut into lowercase words of letters and digits; each CJK character is
 * a word of its own. Similarity is the cosine of the two word counts, in [0, 1].
 */
final class Words {
    private Words() {
    }

    static List<String> tokens(String text) {
        List<String> out = new ArrayList<String>();
        if (text == null) {
            return out;
        }
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (isCjk(cp)) {
                flush(word, out);
                out.add(new String(Character.toChars(cp)));
            } else if (Character.isLetterOrDigit(cp)) {
                word.appendCodePoint(Character.toLowerCase(cp));
            } else {
                flush(word, out);
            }
        }
        flush(word, out);
        return out;
    }

    /** Cosine similarity of the word counts of a and b, rounded to 4 places; 0 when either has no words. */
    static BigDecimal similarity(String a, String b) {
        Map<String, Integer> ca = counts(a);
        Map<String, Integer> cb = counts(b);
        if (ca.isEmpty() || cb.isEmpty()) {
            return BigDecimal.ZERO.setScale(4);
        }
        double dot = 0;
        for (Map.Entry<String, Integer> e : ca.entrySet()) {
            Integer other = cb.get(e.getKey());
            if (other != null) {
                dot += e.getValue() * (double) other;
            }
        }
        double score = dot / Math.sqrt(norm(ca) * norm(cb));
        return BigDecimal.valueOf(Math.min(1.0, score)).setScale(4, RoundingMode.HALF_UP);
    }

    private static Map<String, Integer> counts(String text) {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (String t : tokens(text)) {
            Integer n = counts.get(t);
            counts.put(t, n == null ? 1 : n + 1);
        }
        return counts;
    }

    private static double norm(Map<String, Integer> counts) {
        double sum = 0;
        for (Integer n : counts.values()) {
            sum += n * (double) n;
        }
        return sum;
    }

    private static void flush(StringBuilder word, List<String> out) {
        if (word.length() > 0) {
            out.add(word.toString());
            word.setLength(0);
        }
    }

    private static boolean isCjk(int cp) {
        Character.UnicodeScript s = Character.UnicodeScript.of(cp);
        return s == Character.UnicodeScript.HAN || s == Character.UnicodeScript.HIRAGANA
                || s == Character.UnicodeScript.KATAKANA || s == Character.UnicodeScript.HANGUL;
    }
}
