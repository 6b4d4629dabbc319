/*
 * Backs a template selection list: it flags the page for returning data when rows are selected,
 * and checks signing values before the page closes back into the attachment-check parent. The OK
 * button and list hyperlinks set a "returnData" page-cache flag, which beforeClosed reads and
 * clears. If the stored API configuration fails the length checks, the close is cancelled and a
 * confirm box is shown, and its callback opens a configured market URL. beforePackageData turns
 * relative picture paths into full URLs before the list is rendered.
 */
package kd.data.idi.formplugin;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * 解析模板插件。
 */
public class IDITemplateListPlugin extends AbstractListPlugin implements HyperLinkClickListener {

    /**
     * Required length of the client id, and also of the project code, in beforeClosed; a value of
     * any other length fails verification.
     */
    private static final int clientIdLength = 29;
    /**
     * Required length of both the client secret and the file secret.
     */
    private static final int secretLength = 32;

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Routes clicks on the OK button to beforeClick.
        this.addClickListeners("btnok");
        // 超链注册
        BillList billList = this.getView().getControl("billlistap");
        // Without this registration, hyperLinkClick would never receive clicks from the list grid.
        billList.addHyperClickListener(this);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        if ("btnok".equals(key)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // The flag is set only when at least one row is selected, so closing with nothing
            // selected skips the configuration check in beforeClosed.
            if (selectedRows != null && !selectedRows.isEmpty()) {
                this.getPageCache().put("returnData", "1");
            }
        }
    }

    /**
     * 关闭页面，判断返回数据。
     * 
     * @param event 参数event
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        String returnData = this.getPageCache().get("returnData");
        IFormView parentView = this.getView().getParentView();
        // The check runs only when a return was flagged and the parent form is the
        // attachment-check entity; any other parent closes without verification.
        if ("1".equals(returnData) && null != parentView
            && parentView.getEntityId().equals("idi_checkattachment")) {
            // The flag is cleared before checking, so after a cancelled close the next close
            // passes unless the user flags a return again.
            this.getPageCache().remove("returnData");
            // Only the enabled configuration record with this number is read.
            QFilter lcFilter = new QFilter("number", "=", "lincai_sign");
            lcFilter.and(new QFilter("enable", "=", "1"));
            // 读取配置
            try (DataSet dataSet =
                QueryServiceHelper.queryDataSet("IDILcSecretVerifyPlugin.getApiConfig", "idi_api_config",
                    "clientid,clientsecret,paramentryentity.paramname,paramentryentity.paramtype",
                    lcFilter.toArray(), null)) {
                String clientId = null;
                String clientSecret = null;
                String projectCode = null;
                String fileSecret = null;
                if (dataSet != null) {
                    // The query joins the parameter entry, so each row carries the header client
                    // id and secret plus one parameter name/value pair. The header fields are
                    // reassigned on every row, and the two named parameters are picked out as
                    // their rows appear.
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        clientId = row.getString("clientid");
                        clientSecret = row.getString("clientsecret");
                        if ("projectCode".equals(row.getString("paramentryentity.paramname"))) {
                            projectCode = row.getString("paramentryentity.paramtype");
                        }
                        if ("fileSecret".equals(row.getString("paramentryentity.paramname"))) {
                            fileSecret = row.getString("paramentryentity.paramtype");
                        }
                    }
                }
                // All four values must be present and of the exact length. For example, a
                // 29-character client id and project code with 32-character secrets pass, while a
                // 28-character project code or no fileSecret row fails.
                boolean verify =
                    clientId != null && (clientId.length() == clientIdLength) && clientSecret != null
                        && (clientSecret.length() == secretLength) &&
                        projectCode != null && (projectCode.length() == clientIdLength)
                        && (fileSecret != null && (fileSecret.length() == secretLength));
                if (!verify) {
                    // Cancelling keeps the selection page open instead of returning the chosen
                    // template.
                    event.setCancel(true);
                    String message = ResManager.loadKDString("如需使用令才科技模板，请点“确定”进入应用市场订购",
                        "IDILcSecretVerifyPlugin_0", "data-idi-formplugin", new Object[0])
                        + "\r\n" + ResManager.loadKDString("如已订购，请至“配置-API参数”中配置签名信息",
                            "IDILcSecretVerifyPlugin_1", "data-idi-formplugin", new Object[0]);
                    // The callback id ties the user's answer back to confirmCallBack.
                    this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener("visitAppMarket", this));
                }
            }
        }
    }

    /**
     * 点击确定回调方法。
     * 
     * @param messageBoxClosedEvent 参数messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Acts only on a Yes result for this dialog's callback id; any other answer leaves the
        // page as it is.
        if (MessageBoxResult.Yes == result && "visitAppMarket".equals(actionId)) {
            QFilter numberFilter = new QFilter("param_key", "=", "lcAppMarketUrl");
            DynamicObject paramConfig =
                QueryServiceHelper.queryOne("idi_param_config", "param_val", numberFilter.toArray());
            // A missing config row or an empty value shows a hint instead of opening a blank URL.
            if (paramConfig == null || StringUtils.isEmpty(paramConfig.getString("param_val"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请前往“配置”>“参数配置”中配置“金蝶云苍穹应用市场订购令才地址”。",
                    "IDILcSecretVerifyPlugin_2", "data-idi-formplugin", new Object[0]));
            } else {
                this.getView().openUrl(paramConfig.getString("param_val"));
            }
        }
    }

    /**
     * 超链处理。点击返回，关闭页面回传数据。
     * 
     * @param event 参数event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Same rule as the OK button: a hyperlink click flags a return only when rows are
        // selected.
        if (selectedRows != null && !selectedRows.isEmpty()) {
            this.getPageCache().put("returnData", "1");
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObjectCollection pageData = event.getPageData();
        // An empty page has nothing to rewrite.
        if (pageData == null || pageData.isEmpty()) {
            return;
        }
        // Fetched once per page, not once per row.
        String domainUrl = UrlService.getDomainContextUrl();
        for (DynamicObject data : pageData) {
            String lcTemplatePicUrl = data.getString("lctemplatepic");
            // Stored values are relative paths, so prefixing the domain context URL turns, for
            // example, /img/a.png into a full address for the list; empty values stay empty.
            if (StringUtils.isNotEmpty(lcTemplatePicUrl)) {
                data.set("lctemplatepic", domainUrl + lcTemplatePicUrl);
            }
        }
    }
}
