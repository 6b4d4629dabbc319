/*
 * Runs insight schemes against one business record on mobile and shows the result. The record and
 * scheme numbers come from the show parameters, a backend service returns JSON that is loaded into
 * a custom control, and a "detailResult" event from that control opens a floating detail form with
 * the event's text.
 */
package kd.data.idi.formplugin.mobile;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.data.idi.util.IDIStringUtils;

public class IDIDataInsightMobileFormPlugin extends AbstractMobFormPlugin {

    private static final String KEY_CUSTOME_ENTITYNUMBER = "entitynumber";

    private static final String KEY_CUSTOME_BILLID = "billid";

    private static final String KEY_CUSTOME_SCHEMANUMBER = "schemenumber";

    private static final String KEY_CUSTOME_DETAIL = "detail";

    private static final String KEY_CONTROL_CUSTOM = "customcontrolap";

    private static final String KEY_EVENT_DETAILRESULT = "detailResult";

    private static final String KEY_FORM_DETAILMOBILE = "idi_detail_mobile";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        String entityNumber = (String) fsp.getCustomParam(KEY_CUSTOME_ENTITYNUMBER);
        String billId = (String) fsp.getCustomParam(KEY_CUSTOME_BILLID);
        String schemaNumber = (String) fsp.getCustomParam(KEY_CUSTOME_SCHEMANUMBER);
        // The scheme number parameter may list several schemes; it is split into a list before the
        // service call.
        List<String> schemaNumberList = IDIStringUtils.strSplite(schemaNumber);
        // A record that does not exist throws NullPointerException with the localized message, so
        // the form is never filled.
        DynamicObject billObj = Objects.requireNonNull(BusinessDataServiceHelper.loadSingle(billId, entityNumber),
                ResManager.loadKDString("单据不存在", "IDIDataInsightMobileFormPlugin_0", "data-idi-formplugin"));
        // The service takes positional arguments: the loaded record, the scheme list and false.
        Object[] params = new Object[]{billObj, schemaNumberList, Boolean.FALSE};
        String result = (String) DispatchServiceHelper.invokeBizService("data", "idi",
                "IDISchemaService", "executeSchemaMobile", params);
        // An empty or null result leaves the control without data.
        if (StringUtils.isNotEmpty(result)) {
            CustomControl control = (CustomControl) getView().getControl(KEY_CONTROL_CUSTOM);
            Map map = (Map) SerializationUtils.fromJsonString(result,
                    Map.class);
            control.setData(map);
        }

    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Both the control key and the event name must match, case-insensitively; other custom
        // events are ignored.
        if (KEY_CONTROL_CUSTOM.equalsIgnoreCase(e.getKey()) && KEY_EVENT_DETAILRESULT.equalsIgnoreCase(e.getEventName())) {
            String detailResult = e.getEventArgs();
            // The event text is passed on unchanged as the "detail" parameter of the detail form,
            // which parses it.
            showForm(detailResult);
        }
    }

    private void showForm(String customStr) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(KEY_FORM_DETAILMOBILE);
        fsp.setCustomParam(KEY_CUSTOME_DETAIL, customStr);
        fsp.getOpenStyle().setShowType(ShowType.Floating);
        getView().showForm(fsp);
    }
}
