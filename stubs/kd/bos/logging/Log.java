/** Stand-in for the platform's kd.bos.logging.Log: writes lines to stderr, filling {} placeholders in turn. */
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void warn(Throwable e) {
        write("WARN", null, e);
    }

    private void write(String level, String msg, Object... args) {
        StringBuilder sb = new StringBuilder();
        int used = 0;
        if (msg != null) {
            int from = 0;
            int at;
            while ((at = msg.indexOf("{}", from)) >= 0) {
                sb.append(msg, from, at);
                if (args != null && used < args.length) {
                    sb.append(args[used++]);
                } else {
                    sb.append("{}");
                }
                from = at + 2;
            }
            sb.append(msg.substring(from));
        }
        // A throwable given after the filled arguments is reported, as is any unused last argument that is one.
        if (args != null && args.length > used && args[args.length - 1] instanceof Throwable) {
            Throwable t = (Throwable) args[args.length - 1];
            sb.append(sb.length() > 0 ? " " : "").append(t);
            if (t.getStackTrace().length > 0) {
                sb.append(" at ").append(t.getStackTrace()[0]);
            }
        }
        String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
        System.err.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + sb);
    }
}
