/*
 * Business exception that adds no state of its own; each constructor passes its message, error
 * code, arguments or cause straight to KDBizException.
 */
package kd.data.idi.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * @Bill BizTipException
 */
public class BizTipException extends KDBizException {

    public BizTipException(String message) {
        super(message);
    }

    public BizTipException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public BizTipException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
