// Stand-in for the host platform: the answer of a micro-service (success flag, data, message).
package kd.bos.mservice.result;

import java.io.Serializable;

public class ServiceResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private T data;
    private String message;

    public static <T> ServiceResult<T> success(T data) {
        ServiceResult<T> result = new ServiceResult<>();
        result.success = true;
        result.data = data;
        return result;
    }

    public static <T> ServiceResult<T> error() {
        return new ServiceResult<>();
    }

    public boolean getSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
