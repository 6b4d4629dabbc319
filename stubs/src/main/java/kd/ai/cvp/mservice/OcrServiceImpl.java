// Stand-in for the AI cloud's OCR service (ai/cvp): reads the file given as Base64 and answers the
// values of the template's fields found in it with their confidences (see CvpFiles): in the custom
// layout for a custom template, else the fields themselves with a "confidence" map.
package kd.ai.cvp.mservice;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class OcrServiceImpl {

    public String distinguishOcrImage(String entityNumber, String templateNumber, String fileBase64) {
        DynamicObject template = CvpFiles.template("number", templateNumber);
        if (template == null) {
            return CvpFiles.answer("404", "template " + templateNumber + " not found", null);
        }
        Map<String, Object>[] found = CvpFiles.recognise(Base64.getDecoder().decode(fileBase64), CvpFiles.fields(template));
        if (template.getBoolean("custom")) {
            return CvpFiles.answer("0", "ok", CvpFiles.areaLayout(found));
        }
        Map<String, Object> data = new LinkedHashMap<>(found[0]);
        data.put("confidence", found[1]);
        return CvpFiles.answer("0", "ok", data);
    }
}
