/* Stand-in for the platform (not part of the permission module): loggers that write to the console
   (debug/info to System.out, warn/error to System.err), filling "{}" placeholders in order; a trailing
   Throwable argument is printed with its stack trace; arguments without a placeholder are appended. Debug lines show only with -Dkd.log.debug=true. */
package kd.bos.logging;

import java.io.PrintStream;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new ConsoleLog(cls == null ? "?" : cls.getName());
    }

    static final class ConsoleLog implements Log {
        private static final boolean DEBUG = Boolean.getBoolean("kd.log.debug");
        private final String name;

        ConsoleLog(String name) {
            this.name = name;
        }

        private void write(String level, String format, Object[] args) {
            if ("DEBUG".equals(level) && !DEBUG) {
                return;
            }
            Throwable t = null;
            int n = args == null ? 0 : args.length;
            if (n > 0 && args[n - 1] instanceof Throwable) {
                t = (Throwable) args[n - 1];
            }
            StringBuilder sb = new StringBuilder();
            int ai = 0;
            String f = String.valueOf(format);
            int from = 0;
            for (int i = f.indexOf("{}"); i >= 0; i = f.indexOf("{}", from)) {
                sb.append(f, from, i);
                if (ai < n && !(t != null && ai == n - 1)) {
                    sb.append(args[ai++]);
                } else {
                    sb.append("{}");
                }
                from = i + 2;
            }
            sb.append(f.substring(from));
            for (int last = t != null ? n - 1 : n; ai < last; ai++) {
                sb.append(' ').append(args[ai]);
            }
            PrintStream out = "DEBUG".equals(level) || "INFO".equals(level) ? System.out : System.err;
            synchronized (out) {
                out.println(LocalTime.now().truncatedTo(ChronoUnit.MILLIS) + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + sb);
                if (t != null) {
                    t.printStackTrace(out);
                }
            }
        }

        public void debug(String msg) { write("DEBUG", msg, null); }

        public void debug(Throwable t) { write("DEBUG", String.valueOf(t), new Object[]{t}); }

        public void debug(String msg, Throwable t) { write("DEBUG", msg, new Object[]{t}); }

        public void debug(String format, Object... args) { write("DEBUG", format, args); }

        public void info(String msg) { write("INFO", msg, null); }

        public void info(Throwable t) { write("INFO", String.valueOf(t), new Object[]{t}); }

        public void info(String msg, Throwable t) { write("INFO", msg, new Object[]{t}); }

        public void info(String format, Object... args) { write("INFO", format, args); }

        public void warn(String msg) { write("WARN", msg, null); }

        public void warn(Throwable t) { write("WARN", String.valueOf(t), new Object[]{t}); }

        public void warn(String msg, Throwable t) { write("WARN", msg, new Object[]{t}); }

        public void warn(String format, Object... args) { write("WARN", format, args); }

        public void error(String msg) { write("ERROR", msg, null); }

        public void error(Throwable t) { write("ERROR", String.valueOf(t), new Object[]{t}); }

        public void error(String msg, Throwable t) { write("ERROR", msg, new Object[]{t}); }

        public void error(String format, Object... args) { write("ERROR", format, args); }
    }
}
