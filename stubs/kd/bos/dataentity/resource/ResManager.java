/** Stand-in for the platform's kd.bos.dataentity.resource.ResManager: the given text with its arguments filled ({0}, {1}... and %s in turn). */
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    /**
     * Ignores key and project, which the platform uses to look up localized text.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String out = text;
        for (int i = 0; i < args.length; i++) {
            out = out.replace("{" + i + "}", String.valueOf(args[i]));
        }
        StringBuilder sb = new StringBuilder();
        int next = 0;
        int from = 0;
        int at;
        while (next < args.length && (at = out.indexOf("%s", from)) >= 0) {
            sb.append(out, from, at).append(args[next++]);
            from = at + 2;
        }
        return sb.append(out.substring(from)).toString();
    }
}
