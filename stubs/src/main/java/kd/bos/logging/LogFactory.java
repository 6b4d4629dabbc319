// Stand-in for the host platform: hands out loggers that write to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        String source = cls.getName();
        Logger jul = Logger.getLogger(source);
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                log(Level.INFO, message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                log(Level.WARNING, message, args);
            }

            @Override
            public void error(String message) {
                jul.logp(Level.SEVERE, source, null, message);
            }

            @Override
            public void error(String message, Throwable t) {
                jul.logp(Level.SEVERE, source, null, message, t);
            }

            @Override
            public void error(String message, Object... args) {
                log(Level.SEVERE, message, args);
            }

            private void log(Level level, String message, Object[] args) {
                if (!jul.isLoggable(level)) {
                    return;
                }
                Throwable thrown = null;
                if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                    thrown = (Throwable) args[args.length - 1];
                }
                jul.logp(level, source, null, format(message, args), thrown);
            }
        };
    }

    private static String format(String message, Object[] args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (i < args.length && (at = message.indexOf("{}", from)) >= 0) {
            sb.append(message, from, at).append(args[i++]);
            from = at + 2;
        }
        sb.append(message.substring(from));
        String text = sb.toString();
        if (i == 0 && text.contains("%")) {
            try {
                return String.format(text, args);
            } catch (RuntimeException e) {
                return text;
            }
        }
        return text;
    }
}
