/*
 * Builds the logistics tracking result for the bill being executed. The parcels to track come from
 * the context or, failing that, from the logistics document whose bill number matches the bill;
 * each is keyed as order_companyCode. Parcels already stored in idi_logistics_info are loaded and
 * removed from that map, so only the rest are sent to the courier service. The service's replies
 * are split into tracking records and error records, and both kinds are saved. Stored and newly
 * fetched records are then turned into display timelines, followed by one failed entry for each
 * error record.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Courier;
import kd.data.idi.data.CourierDataResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.LineCard;
import kd.data.idi.data.NodeLineStatusEnum;
import kd.data.idi.data.NodeStatusEnum;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.TableLineNode;
import kd.data.idi.engine.courier.service.CourierParam;
import kd.data.idi.engine.courier.service.ICourierService;

public class CourierExecutor implements DecisionExecutor{
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {

        // 1. 查询当前执行的单据对象
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);

        // 2. 构造拼接参数
        // key: {物流单号}_{物流公司编码}
        Map<String, CourierParam> map = buildParam(context,billObj);
        // An empty map means the bill has no usable pair of tracking number and company, so the
        // decision yields no result.
        if(map.isEmpty()){
            // 没有参数
           return null;
        }

        // 3. 先去查询快递物流的业务数据
        List<DynamicObject> existArray = queryCourier(map);


        // 4. 过滤已经存在的快递数据，请求真正的快递服务
        List<CourierParam> noExistList = new ArrayList(map.size());
        // This runs after queryCourier, which has deleted from map every key already found in the
        // database, so only parcels not yet stored are sent to the service.
        for(Map.Entry<String, CourierParam> entry : map.entrySet()){
            noExistList.add(entry.getValue());
        }
        List<DynamicObject> noExistObjs = ICourierService.getInstance().query(noExistList);
        List<DynamicObject> errorObjs = new ArrayList<>(2);
        List<DynamicObject> successObjs = new ArrayList<>(2);

        // Replies are told apart by entity name: idi_logistics_errorinfo records are failures, and
        // any other entity is treated as tracking data.
        if(noExistObjs != null && !noExistObjs.isEmpty()){
            for(DynamicObject obj : noExistObjs){
                String entityName = obj.getDataEntityType().getName();
                if("idi_logistics_errorinfo".equals(entityName)){
                    errorObjs.add(obj);
                }else{
                    successObjs.add(obj);
                }
            }
        }

        // 5. 保存快递信息到业务实体中
        if(!successObjs.isEmpty()){
            DynamicObject[] addObjs = successObjs.toArray(new DynamicObject[0]);
            // Only the tracking records go into idi_logistics_info, which queryCourier reads.
            // Later runs therefore find these parcels without calling the service again.
            SaveServiceHelper.save(addObjs);
        }

        // 6. 保存错误信息到业务实体中
        if(!errorObjs.isEmpty()){
            DynamicObject[] addObjs = errorObjs.toArray(new DynamicObject[0]);
            SaveServiceHelper.save(addObjs);
        }

        // 7. 构造结果并返回
        existArray.addAll(successObjs);
        // existArray now holds both stored and freshly fetched tracking records, which are
        // rendered the same way; error records are passed in separately.
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        CourierDataResult courierData = buildResult(existArray,errorObjs);
        courierData.setTitle(decision.getName());
        decisionResult.setCourierDataResult(courierData);
        return decisionResult;
    }

    /**
     * 将数据库中的物流信息和查询的物流信息整合到一起
     * @param kuaidiList
     * @param errorList
     * @return
     */
    private CourierDataResult buildResult(List<DynamicObject> kuaidiList,
                                          List<DynamicObject> errorList) {
        CourierDataResult courierDataResult = new CourierDataResult();

        if(kuaidiList != null && !kuaidiList.isEmpty()){
            for(DynamicObject dobj : kuaidiList){
                // Stage1: courier层次数据
                Courier courier = new Courier();
                courier.setCompany(dobj.getString("kuadicomname"));
                courier.setOrder(dobj.getString("kuaidinum"));
                courier.setTimeDesc(String.format(ResManager.loadKDString("发布时间：%s",
                        "CourierExecutor_0", "data-idi-core", new Object[0]),dobj.getString("sendtime")));
                courier.setSuccess(true);

                //ischeck 物流查询信息是否已签收，1-已签收
                String isCheckStr = dobj.getString("ischeck");


                // Stage2: dataentryentity层次数据，即快递信息行信息，需要一条一条展示在页面上
                DynamicObjectCollection entryCols = dobj.getDynamicObjectCollection("dataentryentity");
                // A record with no tracking rows produces no courier at all, because addCourier is
                // only reached inside this check.
                if(entryCols != null && !entryCols.isEmpty()){
                    // 此处从entryCols.size()向前遍历
                    // Stage3：构建页面上的快递行数据
                    for(int i = entryCols.size() - 1; i > -1; i--){
                        // Rows are walked from last to first, so the last stored row is shown
                        // first; with three rows the display order is index 2, then 1, then 0.
                        DynamicObject entry = entryCols.get(i);

                        // 遍历每一行数据
                        TableLineNode node = new TableLineNode();

                        // 描述时间
                        String time = entry.getString("ftime");

                        // 描述内容
                        String context = entry.getString("context");

                        // 如果包裹已经被签收，那么第一行不是NOW，而是所有都是PAST
                        if("1".equals(isCheckStr)){
                            // Once a parcel is signed for, no row is marked current. Otherwise
                            // only the first displayed row, at index size-1, is NOW and the rest
                            // are PAST.
                            node.setStatus(NodeStatusEnum.PAST);
                        }else {
                            // 设置数据展示格式，第1行是NOW，其他是PAST
                            node.setStatus(i == entryCols.size() - 1? NodeStatusEnum.NOW:NodeStatusEnum.PAST);
                        }

                        // 设置时间描述
                        node.setTitle(time);

                        if(StringUtils.isNotEmpty(context)){
                            // 卡片
                            LineCard contextCrad = new LineCard();
                            contextCrad.addLeftText(HoverContent.createText(context));
                            node.addCard(contextCrad);
                            // The connecting line is marked complete only for rows that have
                            // description text.
                            node.setLineStatus(NodeLineStatusEnum.COMPLETE);
                        }
                        // The last displayed row, index 0, gets no connecting line whatever its
                        // text.
                        if(i == 0){
                            node.setLineStatus(null);
                        }
                        courier.addTableLineNode(node);
                    }
                    courierDataResult.addCourier(courier);
                }
            }
        }
        // Error records are appended after all the tracking couriers. Each shows its error message
        // in the time slot and has success set to false.
        if(errorList != null && !errorList.isEmpty()){
            for(DynamicObject dobj : errorList){
                Courier courier = new Courier();
                courier.setCompany(dobj.getString("companyname"));
                courier.setOrder(dobj.getString("order"));
                courier.setTimeDesc(dobj.getString("message"));
                courier.setSuccess(false);
                courierDataResult.addCourier(courier);
            }
        }
        return courierDataResult;
    }

    private List<DynamicObject> queryCourier(Map<String, CourierParam> map) {
        List<DynamicObject> result = new ArrayList<>(2);
        // Returns the stored idi_logistics_info records that match map, and removes those keys
        // from map as a side effect. A null or empty map yields an empty list.
        if(map != null && !map.isEmpty()){
            // 查询已经有的数据
            Set<String> orderSet = new HashSet<>(map.size());
            for(Map.Entry<String,CourierParam> entry : map.entrySet()){
                orderSet.add(entry.getValue().getOrder());
            }
            StringBuilder sb = new StringBuilder();
            sb.append("kuaidinum").append(',').append("companycode").append(",id");
            List<Object> list = new ArrayList(2);
            try(DataSet dataSet = QueryServiceHelper.queryDataSet("CourierExecutor.queryCourier",
                    "idi_logistics_info",
                    sb.toString(), new QFilter[]{
                    new QFilter("kuaidinum","in",orderSet.toArray(new String[0])),
            }, null)){
                for(Row row : dataSet){
                    String order = row.getString("kuaidinum");
                    String companyCode = row.getString("companycode");
                    // Rebuilds the same order_companyCode key that buildParam uses, so SF123 with
                    // SF gives SF123_SF. A tracking number stored under another company does not
                    // match, so that parcel stays in map.
                    String key = order + "_" + companyCode;

                    // 数据库中有此数据
                    if(map.containsKey(key)){
                        // Removing the key is what stops execute from querying this parcel again.
                        // Only its id is kept, for loading the full record below.
                        map.remove(key);
                        list.add(row.get("id"));
                    }
                }
            }
            // Full records are loaded in one call from the collected ids, since the query above
            // read only three columns.
            if(!list.isEmpty()){
                DynamicObject[] dataObjs = BusinessDataServiceHelper.load(list.toArray(new Object[0]),
                        EntityMetadataCache.getDataEntityType("idi_logistics_info"));
                if(dataObjs != null && dataObjs.length > 0){
                    for(DynamicObject data : dataObjs){
                        result.add(data);
                    }
                }
            }
        }
        return result;
    }

    private Map<String, CourierParam> buildParam(SchemaContext context, DynamicObject billObj) {
        // A map already on the context is returned as it is, with no database lookup; only a null
        // or empty map is rebuilt here.
        Map<String, CourierParam> map = context.getCourierParam();
        if(map == null || map.isEmpty()){
            map = new HashMap<>();
            IDataEntityType mainType = billObj.getDataEntityType();
            String entityNumber = mainType.getName();
            // The bill is reloaded with just id and billno, because only its bill number is needed
            // to find the logistics document.
            billObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(),entityNumber,"id,billno");

            // Entities whose name starts with "sm" read sm_logisticsinfo; every other entity reads
            // pm_logisticsinfo.
            String logisticNumber =  entityNumber.startsWith("sm")?"sm_logisticsinfo"
                    :"pm_logisticsinfo";

            try(DataSet dataSet = QueryServiceHelper.queryDataSet("CourierExecutor.buildParam",
                    logisticNumber,
                    "entryentity.logisticscomp.number,entryentity.logisticscomp.name,entryentity.logisticsnum,entryentity.receivephone", new QFilter[]{
                            new QFilter("billno","=",billObj.getString("billno")),
                    }, null)){
                if (dataSet != null) {
                    for (Row row : dataSet) {
                        String companyNum = row.getString("entryentity.logisticscomp.number");
                        String companyName = row.getString("entryentity.logisticscomp.name");
                        String order = row.getString("entryentity.logisticsnum");
                        String mobile = row.getString("entryentity.receivephone");
                        // 无效的数据
                        if(StringUtils.isEmpty(order) || StringUtils.isEmpty(companyNum)){
                            // Rows that lack a tracking number or a company number cannot be
                            // queried, so they are skipped.
                            continue;
                        }
                        String key = order + "_" + companyNum;
                        // When an order and company pair repeats, the first row's name and phone
                        // are kept.
                        if(!map.containsKey(key)){
                            map.put(key,new CourierParam(order,companyNum,companyName,mobile));
                        }
                    }
                }
            }
        }
        return map;
    }
}
