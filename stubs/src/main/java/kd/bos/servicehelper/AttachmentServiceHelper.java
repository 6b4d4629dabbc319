// Stand-in for the host platform: attachments of bills kept in memory by (form id, pk, panel); the
// file content sits in the TempFileCache, so the attachment URL can be read back.
package kd.bos.servicehelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;

public class AttachmentServiceHelper {

    /** form id + "/" + pk -> panel key -> attachments (maps with uid, name, type, size, url). */
    private static final Map<String, Map<String, List<Map<String, Object>>>> STORE = new ConcurrentHashMap<>();

    /**
     * Adds an attachment (for tests and the example) and returns it. Its url carries the temp file
     * id and "path=/" followed by the encoded stored path.
     */
    public static Map<String, Object> addAttachment(String formId, Object pk, String panelKey, String fileName,
                                                    byte[] content) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName, content, 0);
        String path = formId + "/" + pk + "/" + fileName;
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("uid", UUID.randomUUID().toString().replace("-", ""));
        attachment.put("name", fileName);
        int dot = fileName.lastIndexOf('.');
        attachment.put("type", dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase());
        attachment.put("size", (long) content.length);
        attachment.put("url", url + "&path=/" + URLEncoder.encode(path, StandardCharsets.UTF_8));
        STORE.computeIfAbsent(formId + "/" + pk, k -> Collections.synchronizedMap(new LinkedHashMap<>()))
                .computeIfAbsent(panelKey, k -> new CopyOnWriteArrayList<>())
                .add(attachment);
        return attachment;
    }

    /** The bill's attachment panels: panel key -> its attachments as JSON. */
    public static Map<String, String> getAttachmentsForApi(String formId, String pk) {
        Map<String, String> panels = new LinkedHashMap<>();
        Map<String, List<Map<String, Object>>> byPanel = STORE.get(formId + "/" + pk);
        if (byPanel != null) {
            byPanel.forEach((panel, list) -> {
                if (!list.isEmpty()) {
                    panels.put(panel, JSON.toJSONString(list));
                }
            });
        }
        return panels;
    }

    /** Copies of the attachments on the bill's panel (the stand-in stores no encrypted files). */
    public static List<Map<String, Object>> getAttachments(String formId, String pk, String panelKey, boolean decrypt) {
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, List<Map<String, Object>>> byPanel = STORE.get(formId + "/" + pk);
        if (byPanel != null) {
            for (Map<String, Object> attachment : byPanel.getOrDefault(panelKey, List.of())) {
                result.add(new HashMap<>(attachment));
            }
        }
        return result;
    }
}
