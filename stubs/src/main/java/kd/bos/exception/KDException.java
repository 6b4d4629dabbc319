// Stand-in for the host platform: the base runtime exception. Its message is the error code's
// message, formatted with the arguments when it has placeholders, else the arguments joined.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(buildMessage(errorCode, args), cause);
    }

    KDException(String message) {
        super(message);
    }

    private static String buildMessage(ErrorCode errorCode, Object[] args) {
        String pattern = errorCode == null ? null : errorCode.getMessage();
        boolean hasArgs = args != null && args.length > 0;
        if (pattern == null || pattern.isEmpty()) {
            if (!hasArgs) {
                return pattern;
            }
            StringBuilder sb = new StringBuilder();
            for (Object arg : args) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(arg);
            }
            return sb.toString();
        }
        if (hasArgs && pattern.contains("%")) {
            try {
                return String.format(pattern, args);
            } catch (RuntimeException e) {
                return pattern;
            }
        }
        return pattern;
    }
}
