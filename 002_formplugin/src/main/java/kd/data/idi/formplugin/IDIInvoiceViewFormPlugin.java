/*
 * Shows image-recognition results passed in as a JSON list under the invoiceresult custom
 * parameter. afterCreateNewData splits the invoices in that list. Those failing any rule go to the
 * entryentity grid, each row storing the invoice number and the full result as JSON. Passing ones
 * are grouped by invoice type into a tree of root, type and invoice number. Clicking an invoice
 * leaf re-parses the parameter, finds the invoice by number, clears the errorentry grid and shows
 * its image. Clicking a grid row instead rebuilds the result from its stored JSON, lists its
 * failed rule texts in errorentry and shows its image. The image appears as a URL from
 * ImageServiceHelper handed to a custom control.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.InvoiceImageResult;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.util.IDIJSONUtils;

/**
 * <p>描述：财务数据管家，影像识别插件==》查看发票配置信息，包括正常和异常发票</p >
 */
public class IDIInvoiceViewFormPlugin extends AbstractFormPlugin
        implements TreeNodeClickListener, RowClickEventListener {

    private static final String KEY_CONTROL_ENTRYENTITY = "entryentity";
    private static final String KEY_CONTROL_ERRORENTRY = "errorentry";
    private static final String KEY_CONTROL_TREEVIEWAP = "treeviewap";
    private static final String KEY_CONTROL_INVOICEIMAGE = "invoiceimage";

    private static final String KEY_FIELD_ERRORINVOICENO = "errorinvoiceno";
    /**
     * Grid field keeping the whole InvoiceImageResult as JSON, so a row click can rebuild it
     * without parsing the parameter again.
     */
    private static final String KEY_FIELD_INVOICECONFIG = "invoiceconfig";
    private static final String KEY_FIELD_ERRORITEM = "erroritem";

    private static final String KEY_PARAMETER_INVOICERESULT = "invoiceresult";

    /**
     * Invoice type code to caption for the first-level tree nodes. A code missing from the map
     * gives a null caption, since HashMap.get returns null.
     */
    private Map<String, String> invoiceTypeMap = new HashMap<String, String>() {
        {
            put("1", ResManager.loadKDString("普通电子发票", "IDIInvoiceViewFormPlugin_0", "data-idi-formplugin"));
            put("2", ResManager.loadKDString("电子发票专票", "IDIInvoiceViewFormPlugin_1", "data-idi-formplugin"));
            put("3", ResManager.loadKDString("普通纸质发票", "IDIInvoiceViewFormPlugin_2", "data-idi-formplugin"));
            put("4", ResManager.loadKDString("专用纸质发票", "IDIInvoiceViewFormPlugin_3", "data-idi-formplugin"));
            put("5", ResManager.loadKDString("普通纸质卷票", "IDIInvoiceViewFormPlugin_4", "data-idi-formplugin"));
            put("6", ResManager.loadKDString("6", "IDIInvoiceViewFormPlugin_5", "data-idi-formplugin"));
            put("7", ResManager.loadKDString("通用机打", "IDIInvoiceViewFormPlugin_6", "data-idi-formplugin"));
            put("8", ResManager.loadKDString("的士票", "IDIInvoiceViewFormPlugin_7", "data-idi-formplugin"));
            put("9", ResManager.loadKDString("火车票", "IDIInvoiceViewFormPlugin_8", "data-idi-formplugin"));
            put("10", ResManager.loadKDString("飞机票", "IDIInvoiceViewFormPlugin_9", "data-idi-formplugin"));
            put("11", ResManager.loadKDString("其他", "IDIInvoiceViewFormPlugin_10", "data-idi-formplugin"));
            put("12", ResManager.loadKDString("机动车", "IDIInvoiceViewFormPlugin_11", "data-idi-formplugin"));
            put("13", ResManager.loadKDString("二手车", "IDIInvoiceViewFormPlugin_12", "data-idi-formplugin"));
            put("14", ResManager.loadKDString("定额发票", "IDIInvoiceViewFormPlugin_13", "data-idi-formplugin"));
            put("15", ResManager.loadKDString("通行费", "IDIInvoiceViewFormPlugin_14", "data-idi-formplugin"));
            put("16", ResManager.loadKDString("客运发票", "IDIInvoiceViewFormPlugin_15", "data-idi-formplugin"));
            put("17", ResManager.loadKDString("过路过桥费", "IDIInvoiceViewFormPlugin_16", "data-idi-formplugin"));
            put("18", ResManager.loadKDString("车船税发票（专票）", "IDIInvoiceViewFormPlugin_17", "data-idi-formplugin"));
            put("19", ResManager.loadKDString("完税证明", "IDIInvoiceViewFormPlugin_18", "data-idi-formplugin"));
            put("20", ResManager.loadKDString("轮船票", "IDIInvoiceViewFormPlugin_19", "data-idi-formplugin"));
            put("21", ResManager.loadKDString("酒店账单", "IDIInvoiceViewFormPlugin_20", "data-idi-formplugin"));
        }
    };

    /**
     * Suffix added to type node ids so that treeNodeClick can ignore clicks on type nodes.
     */
    private static final String KEY_CONSTANT_ISTYPE = "isType";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //查看异常发票
        AbstractGrid entryEntity = getControl(KEY_CONTROL_ENTRYENTITY);
        // Row clicks on the failed-invoice grid show that invoice's failed rules and image.
        entryEntity.addRowClickListener(this);

        //查看正常发票
        TreeView tv = this.getControl(KEY_CONTROL_TREEVIEWAP);
        tv.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // An empty parameter throws instead of drawing anything.
        String invoiceResult = getInvoiceResult();
        if (!StringUtils.isEmpty(invoiceResult)) {
            List<InvoiceImageResult> list = IDIJSONUtils.jsonCastToList(invoiceResult, InvoiceImageResult.class);
            //        失败数据组装==>将未通过规则的发票，单独List
            List<InvoiceImageResult> errorList = new ArrayList<InvoiceImageResult>();

            //   正常发票按照发票类型归集
            Map<String, List<InvoiceImageResult>> normalMap = new LinkedHashMap<String, List<InvoiceImageResult>>();

            for (InvoiceImageResult result : list) {
                // An invoice passes when it has no rule results or all of them pass. One failing
                // rule among, say, three moves it to errorList.
                boolean isPass = true;
                if (result.getRuleResults() != null && !result.getRuleResults().isEmpty()) {
                    for (InvoiceImageRuleResult rule : result.getRuleResults()) {
                        if (!rule.isPass()) {
                            isPass = false;
                            break;
                        }
                    }
                }
                if (isPass) {
                    String invoiceType = result.getInvoiceType();
                    List<InvoiceImageResult> typeList = normalMap.get(invoiceType);
                    if (typeList == null) {
                        typeList = new ArrayList<InvoiceImageResult>();
                        normalMap.put(invoiceType, typeList);
                    }
                    typeList.add(result);
                } else {
                    errorList.add(result);
                }
            }

            //   初始化报错list==》页面卡片数据，building数据
            this.initErrorCarEntry(errorList);

            //        正常结果list=>树形数据，building数据
            this.initNormalTree(normalMap);
        } else {
            throw new KDException(new ErrorCode("", ""), new Object[]{"invoceresult is empty"});
        }

    }

    /**
     * @Description:初始化树形结构 1级：发票类型；2级：发票号
     */
    private void initNormalTree(Map<String, List<InvoiceImageResult>> normalMap) {
        // Type node ids are "<type>_isType", while leaves take the invoice number as id and the
        // bare type code as parent id. For type "9" and invoice "123" that gives type node
        // "9_isType" and a leaf with parent "9", and treeNodeClick needs only a non-empty parent
        // id.
        if (normalMap == null) {
            normalMap = new HashMap<String, List<InvoiceImageResult>>();
        }
        //根节点为正常票据
        String rootId = Uuid8.generateShortUuid();
        TreeNode root = new TreeNode("", rootId,
                ResManager.loadKDString("正常票据", "IDIInvoiceViewFormPlugin_21",
                        "data-idi-formplugin"));//根节点
        root.setIsOpened(true);
        TreeNode firstNode = null;
        for (Map.Entry<String, List<InvoiceImageResult>> entry : normalMap.entrySet()) {
            String invoiceType = entry.getKey();
            List<InvoiceImageResult> childList = entry.getValue();

            TreeNode typeNode = new TreeNode(rootId, invoiceType + "_" + KEY_CONSTANT_ISTYPE, invoiceTypeMap.get(invoiceType));//1级分类节点
            root.addChild(typeNode);

            for (InvoiceImageResult result : childList) {
                TreeNode tn = new TreeNode(invoiceType, result.getInvoiceNo(), result.getInvoiceNo());//2级数据节点
                // Only the first leaf overall opens its type node and later receives focus.
                if (firstNode == null) {
                    firstNode = tn;
                    typeNode.setIsOpened(true);
                }
                typeNode.addChild(tn);
            }
        }
        TreeView tv = this.getControl(KEY_CONTROL_TREEVIEWAP);
        tv.addNode(root);
        // Raises a click on the first leaf so its image loads without user action. With no passing
        // invoices, no image is loaded.
        if (firstNode != null) {
            tv.focusNode(firstNode);
            TreeNodeEvent evt = new TreeNodeEvent(tv, firstNode.getParentid(), firstNode.getId());
            this.treeNodeClick(evt);
        }
        this.getView().updateView(KEY_CONTROL_TREEVIEWAP);
    }

    /**
     * @Description:初始化异常发票单据
     */
    private void initErrorCarEntry(List<InvoiceImageResult> errorList) {
        IDataModel dataModel = this.getModel();
        //删除老数据
        dataModel.deleteEntryData(KEY_CONTROL_ENTRYENTITY);
        if (errorList != null && !errorList.isEmpty()) {
            dataModel.beginInit();
            AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
            TableValueSetter tvs = new TableValueSetter();
            //异常发票分录
            tvs.addField(KEY_FIELD_ERRORINVOICENO);
            //            发票信息json
            tvs.addField(KEY_FIELD_INVOICECONFIG);

            for (InvoiceImageResult result : errorList) {
                // Each failed invoice becomes one row: its number plus the full result serialized
                // back to JSON.
                tvs.addRow(new Object[]{result.getInvoiceNo(), IDIJSONUtils.toJsonString(result)});
            }
            model.batchCreateNewEntryRow(KEY_CONTROL_ENTRYENTITY, tvs);
            this.getView().updateView(KEY_CONTROL_ENTRYENTITY);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        String parentId = (String) evt.getParentNodeId();
        //类型节点通过节点id的后缀来区分
        if (StringUtils.isEmpty(parentId) || nodeId.endsWith(KEY_CONSTANT_ISTYPE)) {
            return;
        }
        String invoiceResult = getInvoiceResult();
        if (!StringUtils.isEmpty(invoiceResult)) {
            // The parameter is parsed again on every click, and the first invoice whose number
            // equals the node id, ignoring case, is used.
            List<InvoiceImageResult> list = IDIJSONUtils.jsonCastToList(invoiceResult, InvoiceImageResult.class);
            InvoiceImageResult selectData = null;
            if (list == null || list.isEmpty()) {
                return;
            }
            for (InvoiceImageResult result : list) {
                if (result.getInvoiceNo().equalsIgnoreCase(nodeId)) {
                    selectData = result;
                    break;
                }
            }
            if (selectData == null) {
                // A leaf with no matching invoice throws.
                throw new KDException(new ErrorCode("", ""), new Object[]{"click node is null"});
            }
            //删除发票报错分录行
            this.getModel().deleteEntryData(KEY_CONTROL_ERRORENTRY);
            //处理图像
            this.processImage(selectData.getImageNo());
        }
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        // A double click behaves exactly like a single click.
        this.treeNodeClick(evt);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int rowIndex = evt.getRow();
        // A negative row index means no row was hit, and nothing happens.
        if (rowIndex > -1) {
            IDataModel model = this.getModel();
            String invoiceConfigStr = (String) this.getModel().getValue(KEY_FIELD_INVOICECONFIG);
            if (StringUtils.isNotEmpty(invoiceConfigStr)) {
                InvoiceImageResult result = (InvoiceImageResult) IDIJSONUtils.cast(invoiceConfigStr, InvoiceImageResult.class);
                //删除发票报错分录行数据
                model.deleteEntryData(KEY_CONTROL_ERRORENTRY);

                model.beginInit();
                AbstractFormDataModel abModel = (AbstractFormDataModel) model;
                TableValueSetter tv = new TableValueSetter();
                tv.addField(KEY_FIELD_ERRORITEM);

                List<InvoiceImageRuleResult> ruleList = result.getRuleResults();
                // Each failing rule's text becomes one errorentry row, and passing rules are
                // skipped.
                for (InvoiceImageRuleResult rule : ruleList) {
                    if (!rule.isPass()) {
                        tv.addRow(new Object[]{rule.getText()});
                    }
                }
                abModel.batchCreateNewEntryRow(KEY_CONTROL_ERRORENTRY, tv);
                this.getView().updateView(KEY_CONTROL_ERRORENTRY);

                //处理图像
                this.processImage(result.getImageNo());
            }
        }
    }

    /**
     * @Description:图片预览
     */
    private void processImage(String imageNo) {
        RequestContext ctx = RequestContext.get();
        // The URL is requested for the image number under the current user's id and name. A null
        // URL throws before the control is touched.
        String url = ImageServiceHelper.viewPhoto(imageNo, ctx.getUserId(), ctx.getUserName());
        if (url == null) {
            throw new KDException(new ErrorCode("", ""), new Object[]{"image url of  error invoice  is null"});
        }
        CustomControl cc = this.getControl(KEY_CONTROL_INVOICEIMAGE);
        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("billSrc", url);
        // The control receives a one-entry map with the URL under billSrc.
        cc.setData(resultMap);
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        this.entryRowClick(evt);
    }

    /**
     * @Description:获取发票单据信息
     */
    private String getInvoiceResult() {
        // The raw JSON list passed by the caller, read fresh from the show parameter on each call.
        String invoiceResult = (String) this.getView().getFormShowParameter().getCustomParam(KEY_PARAMETER_INVOICERESULT);
        return invoiceResult;
    }

}
