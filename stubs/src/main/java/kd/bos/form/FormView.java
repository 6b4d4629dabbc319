// Stand-in for the host platform: a form view that runs its plug-ins as the host does and records
// what they show, return and close; the user's actions are plain calls on it.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Holds the show parameter (custom params pass through JSON, as they do to the client), a model
 * over a DynamicObject of the form's type, controls by key, a page cache, and records what the
 * plug-ins show, return and close. User actions: open, click, itemClick, invokeOperation, confirm,
 * closeChild, customEvent, importData, and on the controls rowClick, userSelectRows, nodeClick,
 * upload, beforeF7Select, hyperLinkClick.
 */
public class FormView implements IFormView {

    /** A notification ("tip", "error", "success") or message box ("message") shown to the user. */
    public record Notice(String type, String message) {
    }

    /** A confirm box shown to the user, waiting for confirm(callBackId, result). */
    public record Confirm(String message, ConfirmCallBackListener listener, String customValue) {
    }

    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();

    private final String pageId = UUID.randomUUID().toString();
    private final FormShowParameter parameter;
    private final List<AbstractFormPlugin> plugins;
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final List<Object[]> clientCalls = new ArrayList<>();
    private final IClientViewProxy clientProxy = (key, method, args) -> clientCalls.add(new Object[] {key, method, args});
    private AbstractFormDataModel model;
    private boolean closed;
    private Object returnData;
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();

    public FormView(FormShowParameter parameter, AbstractFormPlugin... plugins) {
        this.parameter = parameter;
        this.plugins = new ArrayList<>(Arrays.asList(plugins));
        if (parameter.getCustomParams() != null && !parameter.getCustomParams().isEmpty()) {
            parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(parameter.getCustomParams())));
        }
        PAGES.put(pageId, this);
    }

    public String getPageId() {
        return pageId;
    }

    protected List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Stand-in only: the control of this key is of this class (before open, for keys the model cannot tell). */
    public <T extends Control> T declareControl(String key, Class<T> type) {
        try {
            T control = type.getDeclaredConstructor().newInstance();
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
            return control;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
    }

    /** Opens the form on new data: the host's events up to afterBindData; false when preOpenForm cancels. */
    public boolean open() {
        return open(null);
    }

    /** Opens the form on the given (loaded) data, or on new data when null. */
    public boolean open(DynamicObject loaded) {
        for (AbstractFormPlugin p : plugins) {
            p.setView(this);
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(EntityMetadataCache.getDataEntityType(getEntityId()));
        for (AbstractFormPlugin p : plugins) {
            p.getEntityType(typeArgs);
        }
        MainEntityType type = typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType()
                : typeArgs.getOriginalEntityType();
        model = new AbstractFormDataModel(loaded != null ? loaded : new DynamicObject(type)) {
        };
        for (AbstractFormPlugin p : plugins) {
            model.addDataModelChangeListener(p);
        }
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(this);
        plugins.forEach(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            notices.add(new Notice("error", preOpen.getCancelMessage()));
            closed = true;
            PAGES.remove(pageId);
            return false;
        }
        plugins.forEach(p -> {
            if (loaded != null) {
                p.afterLoadData(e);
            } else {
                p.afterCreateNewData(e);
            }
        });
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        return true;
    }

    /** Stand-in only: opens a shown form (see getShownForms) as a child of this view. */
    public FormView openChild(FormShowParameter shown, AbstractFormPlugin... plugins) {
        shown.setParentPageId(pageId);
        FormView child = shown instanceof ListShowParameter ? new ListView((ListShowParameter) shown, plugins)
                : new FormView(shown, plugins);
        child.open();
        return child;
    }

    /** Stand-in only: the user clicks the control. */
    public void click(String key) {
        getControl(key).click();
    }

    /** Stand-in only: the user clicks an item of the toolbar. */
    public void itemClick(String key, String itemKey) {
        getControl(key).itemClick(itemKey);
    }

    /** Stand-in only: the custom control sends an event. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(this, key, eventName, eventArgs);
        plugins.forEach(p -> p.customEvent(args));
    }

    /** Stand-in only: one row is imported into the form's entity; the event tells whether it was cancelled. */
    public BeforeImportDataEventArgs importData(Map<String, Object> sourceData) {
        BeforeImportDataEventArgs args = new BeforeImportDataEventArgs(this, sourceData);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractBasePlugIn) {
                ((AbstractBasePlugIn) p).beforeImportData(args);
            }
        }
        return args;
    }

    /** Stand-in only: the user answers the confirm box shown with this callback id. */
    public void confirm(String callBackId, MessageBoxResult result) {
        for (int i = confirms.size() - 1; i >= 0; i--) {
            Confirm c = confirms.get(i);
            if (c.listener() != null && callBackId.equals(c.listener().getCallBackId())) {
                MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result, c.customValue());
                for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                    if (p.getPluginName().equals(c.listener().getPluginName())) {
                        p.confirmCallBack(e);
                    }
                }
                return;
            }
        }
        throw new IllegalArgumentException("no confirm box was shown with the callback id " + callBackId);
    }

    /** Stand-in only: the form shown with this close action id closes, returning the data. */
    public void closeChild(String actionId, Object data) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            CloseCallBack callBack = shownForms.get(i).getCloseCallBack();
            if (callBack != null && actionId.equals(callBack.getActionId())) {
                closedCallBack(callBack, data);
                return;
            }
        }
        throw new IllegalArgumentException("no form was shown with the close action " + actionId);
    }

    private void closedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p.getClass().getName().equals(callBack.getClassName())) {
                p.closedCallBack(e);
            }
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, operateKey, null);
    }

    /**
     * Stand-in only: runs an operation of a type (save, delete of the rows selected in a list,
     * newentry, deleteentry, copyentryrow; any other does nothing but succeed) on an entry, between
     * beforeDoOperation and afterDoOperation.
     * A cancelled operation gives a failed result.
     */
    public OperationResult invokeOperation(String operateKey, String type, String entryKey) {
        FormOperate operate = new FormOperate(operateKey, type, entryKey, OperateOption.create(), focusRow());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRows());
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return new OperationResult();
        }
        OperationResult result = doOperation(operate);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    private OperationResult doOperation(FormOperate operate) {
        String entry = operate.getEntryKey();
        if ("save".equals(operate.getType())) {
            return OperationServiceHelper.executeOperate("save", getEntityId(),
                    new DynamicObject[] {model.getDataEntity()}, operate.getOption());
        }
        if ("delete".equals(operate.getType()) && entry == null) {
            DynamicObject[] rows = BusinessDataServiceHelper.load(selectedRows().getPrimaryKeyValues(),
                    EntityMetadataCache.getDataEntityType(getEntityId()));
            return OperationServiceHelper.executeOperate("delete", getEntityId(), rows, operate.getOption());
        }
        if (entry != null) {
            int row = model.getEntryCurrentRowIndex(entry);
            if ("newentry".equals(operate.getType())) {
                model.createNewEntryRow(entry);
            } else if ("deleteentry".equals(operate.getType()) && row >= 0) {
                model.deleteEntryRow(entry, row);
            } else if ("copyentryrow".equals(operate.getType()) && row >= 0) {
                DynamicObject source = model.getEntryRowEntity(entry, row);
                DynamicObject copy = model.getEntryRowEntity(entry, model.createNewEntryRow(entry));
                for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
                    if (p != source.getDataEntityType().getPrimaryKey()) {
                        copy.set(p.getName(), source.get(p.getName()));
                    }
                }
            }
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    /** The rows an operation works on (those selected in a list). */
    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The row a list operation works on. */
    protected ListSelectedRow focusRow() {
        return null;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    /**
     * The control of this key: one declared or given by a plug-in (onGetControl), else one fitting
     * the model's field of that name (an entry grid for an entry), else a plain control.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            plugins.forEach(p -> p.onGetControl(args));
            control = args.getControl() != null ? args.getControl() : newControl(key);
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control newControl(String key) {
        IDataEntityProperty property = model == null ? null : model.getDataEntityType().findProperty(key);
        Control control;
        if (property instanceof IBasedataField) {
            control = new BasedataEdit();
        } else if (property instanceof ComboProp) {
            control = new ComboEdit();
        } else if (property instanceof TextProp) {
            control = new TextEdit();
        } else if (property instanceof DynamicCollectionProperty) {
            control = new EntryGrid();
        } else {
            control = property != null ? new FieldEdit() : new Control();
        }
        control.setKey(key);
        control.setView(this);
        return control;
    }

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control control : list) {
            controls.put(control.getKey(), control);
        }
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return type.cast(pageCache);
        }
        if (type == IClientViewProxy.class) {
            return type.cast(clientProxy);
        }
        return null;
    }

    @Override
    public IFormView getParentView() {
        String parentPageId = parameter.getParentPageId();
        return parentPageId == null ? null : PAGES.get(parentPageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    /** Stand-in only: the visibility last set for the control, null when never set. */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /** Stand-in only: the enabled state last set for the control, null when never set. */
    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    /** Stand-in only: the enabled state last set for the field in the row, null when never set. */
    public Boolean isEnabled(String key, int row) {
        return enabled.get(key + "#" + row);
    }

    /**
     * Does nothing in this stub; the platform's view sends the control's current value to the
     * client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    /** Stand-in only: the metadata last sent for the control, or null. */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    /** Stand-in only: the control method calls sent to the client: {key, method, args}. */
    public List<Object[]> getClientCalls() {
        return clientCalls;
    }

    @Override
    public void showTipNotification(String message) {
        notices.add(new Notice("tip", message));
    }

    @Override
    public void showErrorNotification(String message) {
        notices.add(new Notice("error", message));
    }

    @Override
    public void showSuccessNotification(String message) {
        notices.add(new Notice("success", message));
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // Only the message is recorded here; detail and type are dropped, while the platform's
        // message box shows them.
        notices.add(new Notice("message", message));
    }

    public List<Notice> getNotices() {
        return notices;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, listener, null));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue) {
        confirms.add(new Confirm(message, listener, customValue));
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    /**
     * Nothing is shown or recorded in this stub; the platform's view shows the result's messages
     * to the user.
     */
    @Override
    public void showOperationResult(OperationResult result) {
    }

    @Override
    public void showForm(FormShowParameter shown) {
        // This stub only records the form and opens nothing, unlike the platform's view, which
        // opens it on the client; openChild runs it here.
        shown.setParentPageId(pageId);
        shownForms.add(shown);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** beforeClosed may keep the form open; otherwise its lock is freed and its parent gets the callback. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        String lockedEntity = pageCache.get("MUTEX_ENTITY_KEY");
        if (lockedEntity != null) {
            MutexHelper.release(lockedEntity, pageCache.get("MUTEX_OBJ_ID"), pageCache.get("MUTEX_OPER_KEY"));
        }
        IFormView parent = getParentView();
        PAGES.remove(pageId);
        if (parent instanceof FormView && parameter.getCloseCallBack() != null) {
            ((FormView) parent).closedCallBack(parameter.getCloseCallBack(), returnData);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    @Override
    public void download(String url) {
        urls.add(url);
    }

    /** Stand-in only: the urls opened or downloaded. */
    public List<String> getUrls() {
        return urls;
    }
}
