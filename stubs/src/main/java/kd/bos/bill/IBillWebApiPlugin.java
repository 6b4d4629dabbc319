// Stand-in for the host platform: a bill's web API plug-in; the host calls doCustomService for a
// custom request. Every method has a default so a plug-in overrides only what it serves.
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

    default String getFormId() {
        return null;
    }

    default void setFormId(String formId) {
    }

    default void convertPk(ConvertPkEvent e) {
    }

    default void doAICommand(AICommandEvent e) {
    }

    default ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }

    default ApiResult doCustomService(WebApiContext ctx) {
        return null;
    }
}
