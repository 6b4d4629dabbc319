// Stand-in for the AI cloud's classifying recogniser (ai/cvp): reads the bill attachment at the
// given path, takes the recogniser's (cvp_cls_info) template that finds the most of its fields in it
// and answers that template with the values found (see CvpFiles); a file none of them reads gets
// error 20011.
package kd.ai.cvp.mservice;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OcrClassifierServiceImpl {

    public String singleClassify(String entityNumber, long classifierId, String fileName, String fileType, long fileSize,
                                 String filePath, String storageType) {
        byte[] file = CvpFiles.attachmentAt(filePath);
        DynamicObject best = null;
        Map<String, Object>[] bestFound = null;
        for (DynamicObject row : QueryServiceHelper.query("cvp_cls_info", "template_infos.included_template.id",
            new QFilter[] {new QFilter("id", "=", classifierId)})) {
            DynamicObject template = CvpFiles.template("id", row.getLong("template_infos.included_template.id"));
            Map<String, Object>[] found = template == null ? null : CvpFiles.recognise(file, CvpFiles.fields(template));
            if (found != null && !found[0].isEmpty() && (bestFound == null || found[0].size() > bestFound[0].size())) {
                best = template;
                bestFound = found;
            }
        }
        if (best == null) {
            return CvpFiles.answer("20011", fileName + " matches no template of the recogniser", null);
        }
        JSONObject data = new JSONObject();
        data.put("templateId", best.getString("id"));
        data.put("templateNumber", best.getString("number"));
        data.put("result", CvpFiles.areaLayout(bestFound));
        return CvpFiles.answer("0", "ok", data);
    }
}
