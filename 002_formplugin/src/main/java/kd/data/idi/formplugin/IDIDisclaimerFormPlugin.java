/*
 * A disclaimer dialog. When its data is created, it loads a fixed parameter-config record from
 * cache and shows that record's "param_desc" text in a label. On OK, it records acceptance through
 * IDIDisclaimerUtil, returns "true" to the parent and closes.
 */
package kd.data.idi.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.util.IDIDisclaimerUtil;

/**
 * IDI隐私免责KDF版本插件
 */
public class IDIDisclaimerFormPlugin extends AbstractFormPlugin {

    private static final String KEY_LABELAP = "labelap";

    private static final String FormId_IDI_PARAM_CONFIG = "idi_param_config";

    /**
     * Id of the single idi_param_config record whose description holds the disclaimer text.
     */
    private static final Long ID_DISCLAIMER = 1330244124133102592L;

    private static final String KEY_PARAM_DESC = "param_desc";

    private static final String KEY_BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject paramConfig = BusinessDataServiceHelper.loadSingleFromCache(ID_DISCLAIMER, FormId_IDI_PARAM_CONFIG);
        Label label = (Label) this.getControl(KEY_LABELAP);
        label.setText(new LocaleString(paramConfig.getString(KEY_PARAM_DESC)).toString());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (KEY_BTNOK.equals(((Control) evt.getSource()).getKey()))  {
            // Acceptance is recorded before the parent receives "true".
            IDIDisclaimerUtil.acceptDisclaimer();

            IFormView view = this.getView();
            view.returnDataToParent("true");
            view.close();
        }
    }
}
