// Stand-in for the AI cloud's vision service (ai/cvp): what its services share here. A template is a
// cvp_template_base row (number, name, "fields": the names of the fields it recognises, comma
// separated; "custom" true for a user's own template); a file is read as UTF-8 "key: value" lines,
// where "| 0.4" at the end of a line gives the confidence of that value (1 otherwise).
package kd.ai.cvp.mservice;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CvpFiles {

    private CvpFiles() {
    }

    static DynamicObject template(String column, Object value) {
        return QueryServiceHelper.queryOne("cvp_template_base", "id,number,name,fields,custom",
            new QFilter[] {new QFilter(column, "=", value)});
    }

    static List<String> fields(DynamicObject template) {
        List<String> fields = new ArrayList<>();
        for (String field : String.valueOf(template.getString("fields")).split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        return fields;
    }

    /** The template's fields found in the file: values in [0], confidences in [1] (the LC stand-in reads so too). */
    public static Map<String, Object>[] recognise(byte[] file, List<String> fields) {
        @SuppressWarnings("unchecked")
        Map<String, Object>[] found = new Map[] {new LinkedHashMap<>(), new LinkedHashMap<>()};
        for (String line : new String(file, StandardCharsets.UTF_8).split("\\R")) {
            int colon = line.indexOf(':');
            String key = colon < 0 ? "" : line.substring(0, colon).trim();
            if (fields.contains(key)) {
                String[] valueAndConfidence = line.substring(colon + 1).split("\\|");
                found[0].put(key, valueAndConfidence[0].trim());
                found[1].put(key, valueAndConfidence.length > 1 ? new BigDecimal(valueAndConfidence[1].trim()) : BigDecimal.ONE);
            }
        }
        return found;
    }

    /** The content of a bill's attachment by its stored path "form id/pk/file name". */
    static byte[] attachmentAt(String filePath) {
        String[] parts = String.valueOf(filePath).replaceFirst("^/", "").split("/", 3);
        if (parts.length == 3) {
            for (String panel : AttachmentServiceHelper.getAttachmentsForApi(parts[0], parts[1]).values()) {
                for (Object attachment : JSON.parseArray(panel)) {
                    JSONObject file = (JSONObject) attachment;
                    if (parts[2].equals(file.getString("name"))) {
                        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache()
                            .getInputStream(file.getString("url"))) {
                            if (in != null) {
                                return in.readAllBytes();
                            }
                        } catch (IOException e) {
                            throw new KDBizException(e.getMessage());
                        }
                    }
                }
            }
        }
        throw new KDBizException("file not found: " + filePath);
    }

    static String answer(String errorCode, String description, Object data) {
        JSONObject answer = new JSONObject(true);
        answer.put("errorCode", errorCode);
        answer.put("description", description);
        answer.put("requestId", UUID.randomUUID().toString());
        answer.put("data", data);
        return answer.toJSONString();
    }

    /** The custom-template layout of a result: head fields, tables (none here) and confidences. */
    static JSONObject areaLayout(Map<String, Object>[] found) {
        JSONObject confidence = new JSONObject();
        confidence.put("recognitionArea", found[1]);
        JSONObject result = new JSONObject();
        result.put("recognitionArea", found[0]);
        result.put("table", new JSONObject());
        result.put("confidence", confidence);
        return result;
    }
}
