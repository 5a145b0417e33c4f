/* Stand-in for the platform (not part of the permission module): a logger; see LogFactory. */
package kd.bos.logging;

public interface Log {
    void debug(String msg);

    void debug(Throwable t);

    void debug(String msg, Throwable t);

    void debug(String format, Object... args);

    void info(String msg);

    void info(Throwable t);

    void info(String msg, Throwable t);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(Throwable t);

    void warn(String msg, Throwable t);

    void warn(String format, Object... args);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
