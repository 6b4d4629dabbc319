/*
 * Receives an asynchronous recognition result that an external attachment-recognition service
 * posts back, and caches it as a JSON string in the "lc" cache region under the request number
 * found in the body. The response's error code is always "200". Status is set to false only when
 * the body has no usable requestNo.
 */
package kd.data.idi.api.controller;

import java.io.Serializable;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.IDIJSONUtils;

/**
 * @Description 令才附件识别回调控制器
 */
@ApiController(value = "idi", desc = "令才附件识别结果，回调接口")
@ApiMapping("/callback")
public class LCAttachmentCallbackController implements Serializable {

    private static final long serialVersionUID = -5513524854260355067L;

    @ApiPostMapping(value = "/attachment", desc = "附件识别结果")
    public CustomApiResult<@ApiResponseBody("response") String> attachmentCallback(
            @ApiRequestBody(value = "识别结果", required = true) final Map<String, Object> recognition) {
        SchemaExecutorLogger.info("[DATA-IDI] Callback result from lc : " + recognition);
        CustomApiResult<String> result = new CustomApiResult<>();
        // A null or empty body caches nothing and skips the status change, so the caller still
        // gets error code "200".
        if (recognition != null && !recognition.isEmpty()) {
            // The cast throws ClassCastException if requestNo arrives as a non-string value, for
            // example a JSON number.
            String requestNo = (String) recognition.get("requestNo");
            SchemaExecutorLogger.info("[DATA-IDI] Callback requestNo : " + requestNo);
            if (!StringUtils.isEmpty(requestNo)) {
                // The whole body is stored, not just the recognition fields, because it is
                // serialized to JSON with requestNo as the key.
                CacheManager.put("lc", requestNo, IDIJSONUtils.toJsonString(recognition));
            } else {
                // 没有requestNo，返回识别失败的信息
                result.setStatus(false);
                SchemaExecutorLogger.info("[DATA-IDI] Callback requestNo is null");
            }
        }
        // This runs on every path, including a missing requestNo, so the status flag is the only
        // signal that separates failure from success.
        result.setErrorCode("200");
        return result;
    }

}
