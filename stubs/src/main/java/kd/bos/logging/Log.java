// Stand-in for the host platform: a logger. Messages may use "{}" or "%s" placeholders.
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message);

    void error(String message, Throwable t);

    void error(String message, Object... args);
}
