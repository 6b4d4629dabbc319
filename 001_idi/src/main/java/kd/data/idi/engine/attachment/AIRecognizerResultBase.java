/*
 * Serializable bean with the request id, error code and description that a recognition result
 * carries. AIRecognizerSuccessInfo extends it and adds the recognized data, so these three fields
 * are also read through its getters.
 */
package kd.data.idi.engine.attachment;

import java.io.Serializable;

/**
 * 识别结果基类：请求号、错误码（"0" 表示成功）及描述
 */
public class AIRecognizerResultBase implements Serializable {

    /**
     * Kept fixed so that serialized instances still match this class after compatible changes to
     * it.
     */
    private static final long serialVersionUID = 2467961240368035537L;

    private String requestId;

    private String errorCode;

    private String description;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
