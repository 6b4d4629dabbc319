// Stand-in for the host platform: the reply of a custom open API (status and error code).
package kd.bos.openapi.common.result;

import java.io.Serializable;

public class CustomApiResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean status = true;
    private String errorCode;

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /** What the host's open API replies (it serializes the result through these). */
    public boolean isStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
