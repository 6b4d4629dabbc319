package kd.data.idi.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.data.idi.engine.CacheManager;

/**
 * The LC recognition callback as the host's open API calls it with the posted body: the result
 * replaces the mark of the check waiting on its request number.
 */
class LCAttachmentCallbackControllerTest {

    @Test
    void storesTheRecognitionForTheCheckWaitingOnItsRequestNumber() {
        // A fresh random request number keeps this mark apart from any other mark left in the
        // shared "lc" cache.
        String requestNo = UUID.randomUUID().toString();
        // the mark the waiting check leaves after sending its request
        CacheManager.put("lc", requestNo, requestNo, 600);
        Map<String, Object> recognition = new HashMap<>();
        recognition.put("requestNo", requestNo);
        recognition.put("result", "PASS");
        LCAttachmentCallbackController controller = new LCAttachmentCallbackController();

        // The callback replaces the mark with the posted body as JSON, so the stored value must
        // parse back to the same result field.
        CustomApiResult<String> answer = controller.attachmentCallback(recognition);
        assertTrue(answer.isStatus());
        assertEquals("200", answer.getErrorCode());
        assertEquals("PASS", JSON.parseObject(CacheManager.get("lc", requestNo)).getString("result"));

        // without a request number nothing can be stored, and the answer says so
        recognition.remove("requestNo");
        CustomApiResult<String> refused = controller.attachmentCallback(recognition);
        // Both answers carry error code "200", so only the status flag tells a refusal from a
        // stored result.
        assertFalse(refused.isStatus());
        assertEquals("200", refused.getErrorCode());
    }
}
