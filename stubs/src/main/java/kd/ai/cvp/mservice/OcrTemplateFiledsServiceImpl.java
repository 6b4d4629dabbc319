// Stand-in for the AI cloud's OCR template service (ai/cvp): the fields of a template, from its
// cvp_template_base row (see CvpFiles), in the layout the callers parse.
package kd.ai.cvp.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class OcrTemplateFiledsServiceImpl {

    public String getFiledInfoByNumber(String entityNumber, String templateNumber) {
        DynamicObject template = CvpFiles.template("number", templateNumber);
        if (template == null) {
            return CvpFiles.answer("404", "template " + templateNumber + " not found", null);
        }
        List<Map<String, String>> area = new ArrayList<>();
        for (String field : CvpFiles.fields(template)) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("filed", field);
            item.put("desc", field);
            area.add(item);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("recognitionAreaFiled", area);
        return CvpFiles.answer("0", "ok", data);
    }
}
