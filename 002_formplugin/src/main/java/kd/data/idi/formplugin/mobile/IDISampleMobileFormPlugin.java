/*
 * Runs a mobile sample flow that checks one business bill against chosen schemas and shows the
 * result as a clickable summary strip. The user gives an object type, a bill number and a schema.
 * The OK button then loads the bill, calls the remote getSchemaSummary service and builds the
 * summary controls at runtime into the dynamicpanel container. Clicking the summary works only
 * after onGetControl supplies a control for it, and it opens a floating detail form that reads the
 * same model fields.
 */
package kd.data.idi.formplugin.mobile;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;

public class IDISampleMobileFormPlugin extends AbstractMobFormPlugin {
	
	private static final String KEY_FIELD_OBJECTTYPE = "objecttype";
	private static final String KEY_FIELD_OBJECTID = "objectid";
	private static final String KEY_FIELD_OBJECTNUMBER = "objectnumber";
	private static final String KEY_FIELD_SCHEMANUMBER = "schemanumber";

	private static final String KEY_CONTROL_BTNOK = "btn_ok";
	private static final String KEY_CONTROL_BTNOBJECTID = "btn_objectid";
	private static final String KEY_CONTROL_FLEX = "dynamicpanel";
	private static final String KEY_CONTROL_OVERVIEW = "overview";

	@Override
	public void initialize() {
		super.initialize();
		// Only the OK button is registered here; the overview panel does not exist until it is
		// built at runtime, so its click listener is attached in onGetControl instead.
		addClickListeners(KEY_CONTROL_BTNOK);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control)evt.getSource();
		switch (control.getKey()) {
		case KEY_CONTROL_BTNOK:
			// 业务处理
			execute();

			break;
		// This case only fires for the runtime-built overview panel, which accepts clicks only
		// when the analysis status was success.
		case KEY_CONTROL_OVERVIEW:
			showForm();

		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		
		// Handles only the callback tagged objectid; a null or empty selection leaves both fields
		// unchanged, and when several rows come back only the first is used.
		if (KEY_FIELD_OBJECTID.equalsIgnoreCase(actionId)) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (rows != null && !rows.isEmpty()) {
				getModel().setValue(KEY_FIELD_OBJECTID, rows.get(0).getPrimaryKeyValue());
				getModel().setValue(KEY_FIELD_OBJECTNUMBER, rows.get(0).getBillNo());
			}
		}
	}

	private void execute() {
		// 参数准备
		String objectType = (String) getModel().getValue(KEY_FIELD_OBJECTTYPE);
		if (StringUtils.isEmpty(objectType)) {
			getView().showTipNotification(ResManager.loadKDString("请先输入业务对象类型。", "IDISampleMobileFormPlugin_0", "data-idi-formplugin", new Object[0]));
			return;
		}
		
		String billNumber = (String) getModel().getValue(KEY_FIELD_OBJECTNUMBER);
		if (StringUtils.isEmpty(billNumber)) {
			getView().showTipNotification(ResManager.loadKDString("请录入业务单据。", "IDISampleMobileFormPlugin_1", "data-idi-formplugin", new Object[0]));
			return;
		}
		
		// The bill is found in two steps: a light query resolves billno to id, then loadSingle
		// fetches the full object that the schema service needs.
		DynamicObject bill = QueryServiceHelper.queryOne(objectType, "id", new QFilter[] { new QFilter("billno", "=", billNumber) });
		DynamicObject billObj = bill == null ? null : BusinessDataServiceHelper.loadSingle(bill.get("id"), objectType);

		if (billObj == null) {
			getView().showTipNotification(ResManager.loadKDString("单据不存在。", "IDISampleMobileFormPlugin_3", "data-idi-formplugin", new Object[0]));
			return;
		}

		// The resolved id is written back so that showForm can later pass it on as billid.
		getModel().setValue(KEY_FIELD_OBJECTID, bill.get("id"));
		
		// Stops with a tip if no schema is selected.
		String matchSchemaNumber = getSchemaNumber();
		if (StringUtils.isEmpty(matchSchemaNumber)) {
			getView().showTipNotification(ResManager.loadKDString("请选择方案。", "IDISampleMobileFormPlugin_2", "data-idi-formplugin", new Object[0]));
			return;
		}
		// The selected schema number may hold several numbers, which are split into a list for the
		// service.
		List<String> schemaNumberList = IDIStringUtils.strSplite(matchSchemaNumber);

		// 分析
		String result = (String) DispatchServiceHelper.invokeBizService("data", "idi", "IDISchemaService", "getSchemaSummary", new Object[] { billObj, schemaNumberList });

		createXiaoK(result);
	}
	
	/**
	 * Only the items of the overview root are copied into a fresh dynamicpanel definition, so the
	 * overview panel itself becomes the direct child, and updateControlMetadata replaces that
	 * container on the client.
	 */
	private void createXiaoK(String title) {
		FlexPanelAp root = new FlexPanelAp();
		root.setKey(KEY_CONTROL_FLEX);
		Map<String,Object> rootControlMap = root.createControl();
		
		// 小K对话条概览
		List<Object> itemList = (List<Object>)createOverView(title).createControl().get("items");
		rootControlMap.put("items", itemList);

		getView().updateControlMetadata(KEY_CONTROL_FLEX, rootControlMap);
	}
	
	private FlexPanelAp createOverView(String result) {
		// The service result is parsed as a JSON object whose status and content entries drive the
		// display; any status other than the exact string success is treated as failure.
		Map resultMap = (Map) IDIJSONUtils.cast(result, Map.class);
		String status = (String) resultMap.get("status");
		boolean isSucceed = "success".equals(status);
		String content = (String) resultMap.get("content");
		
		FlexPanelAp rootPanel = new FlexPanelAp();
		rootPanel.setKey("overviewroot");
		rootPanel.setDirection("row");
		rootPanel.setWidth(new LocaleString("100%"));
		// Grow 1 lets the strip stretch along its parent's main axis.
		rootPanel.setGrow(Integer.valueOf(1));

		FlexPanelAp viewPanel = new FlexPanelAp();
		viewPanel.setKey(KEY_CONTROL_OVERVIEW);
		viewPanel.setBackColor("#ffffff");
		viewPanel.setDirection("row");
		viewPanel.setAlignItems("center");
		// A failed analysis leaves the strip unclickable, so no detail form can be opened for it.
		viewPanel.setClickable(isSucceed);
		viewPanel.setCustomeStyles(
				"eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7ZmxleC13cmFwOiBub3dyYXA7fSJ9");
		rootPanel.getItems().add(viewPanel);

		FlexPanelAp viewLeftPanel = new FlexPanelAp();
		viewLeftPanel.setKey("overviewleftflex");
		viewLeftPanel.setDirection("row");
		viewLeftPanel.setAlignItems("center");
		viewLeftPanel
				.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7ZmxleC13cmFwOiBub3dyYXA7fSJ9");
		viewPanel.getItems().add(viewLeftPanel);

		ImageAp imageap = new ImageAp();
		imageap.setImageKey("/images/pc/emotion/krobot_100_100.png");
		imageap.setWidth(new LocaleString("40px"));
		imageap.setHeight(new LocaleString("40px"));
		imageap.setKey("rabotk");
		imageap.setCustomeStyles(
				"eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7bWluLWhlaWdodDogNDBweDttaW4td2lkdGg6IDQwcHg7fSJ9");
		viewLeftPanel.getItems().add(imageap);

		LabelAp labelap = new LabelAp();
		labelap.setKey("overviewtext");
		// The service's content text becomes the label caption, shown as 14px grey text beside the
		// 40px robot image.
		labelap.setName(new LocaleString(content));
		labelap.setFontSize(14);
		labelap.setForeColor("#768893");
		viewLeftPanel.getItems().add(labelap);

		FlexPanelAp viewRightPanel = new FlexPanelAp();
		viewRightPanel.setKey("overviewrightflex");
		viewRightPanel.setDirection("row");
		viewRightPanel.setJustifyContent("flex-end");
		viewPanel.getItems().add(viewRightPanel);

		// The trailing arrow icon appears only on success, which matches the clickable state set
		// above.
		if(isSucceed) {
			VectorAp vectorap = new VectorAp();
			vectorap.setKey("goresult");
			vectorap.setfontClass("kdfont kdfont-houfan");
			viewRightPanel.getItems().add(vectorap);
		}
			
		return rootPanel;
	}
	
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String key = e.getKey();
		// The overview panel was created from metadata at runtime, so this builds a Container
		// bound to this view and routes its clicks back to click(), which calls showForm.
		if (kd.bos.util.StringUtils.isNotEmpty(key) && key.equals(KEY_CONTROL_OVERVIEW)) {
			Container flexPanel = new Container();
			flexPanel.setKey(key);
			flexPanel.setView(getView());
			flexPanel.addClickListener(this);
			e.setControl(flexPanel);
		}
	}
	
	private void showForm() {
		// 查看结果
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("idi_datainsight_mobile");
		String entityNumber = getEntityNumber();
		String billId = getBillId();
		String schemaNumber = getSchemaNumber();
		// The bill id comes from the objectid field that execute or the list callback filled. The
		// schema key is spelled schemenumber, and readers of these custom parameters must use that
		// exact spelling.
		fsp.setCustomParam("entitynumber", entityNumber);
		fsp.setCustomParam("billid", billId);
		fsp.setCustomParam("schemenumber", schemaNumber);
		// 设置新页面的打开方式
		fsp.getOpenStyle().setShowType(ShowType.Floating);
		getView().showForm(fsp);
	}
	
	private String getEntityNumber() {
		String object = (String) getModel().getValue(KEY_FIELD_OBJECTTYPE);
		return object;
	}

	private String getBillId() {
		String billId = (String) getModel().getValue(KEY_FIELD_OBJECTID);
		return billId;
	}

	private String getSchemaNumber() {
		// The schema field holds a referenced record, not text; its number property is returned,
		// or null when nothing is selected.
		DynamicObject schemaNumber = (DynamicObject) getModel().getValue(KEY_FIELD_SCHEMANUMBER);
		return schemaNumber == null ? null : schemaNumber.getString("number");
	}
}
