// Stand-in for the host platform: an error code with its message pattern.
package kd.bos.exception;

import java.io.Serializable;

public class ErrorCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String message;

    /** The code is not used by the stand-in. */
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    /**
     * Package-private in this stub; the platform's ErrorCode makes getMessage public.
     */
    String getMessage() {
        return message;
    }
}
