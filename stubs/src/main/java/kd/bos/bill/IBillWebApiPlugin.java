// Stand-in for the host platform: a bill's web API plug-in; the host calls doCustomService for a
// custom request.
package kd.bos.bill;

import java.util.Map;

import kd.bos.bill.events.AICommandEvent;
import kd.bos.bill.events.ConvertPkEvent;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;

public interface IBillWebApiPlugin {

    default String getVersion() {
        return null;
    }

    String getFormId();

    void setFormId(String formId);

    void convertPk(ConvertPkEvent e);

    void doAICommand(AICommandEvent e);

    ApiResult doCustomService(Map<String, Object> params);

    ApiResult doCustomService(WebApiContext ctx);
}
