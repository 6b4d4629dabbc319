/*
 * Web API entry point that receives pushed courier-tracking data as a map, turns it into an
 * idi_logistics_info record, saves it and answers with a status of 200 or 400. The Map overload of
 * doCustomService first extracts last_result and fills the header fields, looking up a missing
 * company name in bd_logisticcomp. It then copies the events into dataentryentity in reverse order
 * and merges them into any stored record with the same kuaidinum before running a local save
 * operation. returnKuaidi builds every response of that overload; the other interface methods are
 * empty or return null.
 */
package kd.data.idi.engine.courier.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.bill.events.ConvertPkEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * 快递物流
 * webapi自定义插件
 */

public class CourierManageWebApiPlugin implements IBillWebApiPlugin {
   
	@Override
	public String getVersion() {
		// Uses the interface's default version.
		return IBillWebApiPlugin.super.getVersion();
	}

	public String getFormId() {
		return null;
	}

	public void setFormId(String fid) {
		
	}

	public void convertPk(ConvertPkEvent e) {
		
	}

	public void doAICommand(AICommandEvent e) {
	
	}

	@SuppressWarnings("unchecked")
	public ApiResult doCustomService(Map<String,Object> params) {
		// Logs the full incoming parameter map before any parsing.
		SchemaExecutorLogger.info("doCustomService params is " + params);
		ApiResult apiResult = new ApiResult();
		// The payload sits under the data key; when it is absent, the request is answered with
		// failure and nothing is saved.
		Map<String,Object> data = (Map<String,Object>)params.get("data");
		DynamicObject logisticsObject = null;
		if(data != null) {
			//提取实体
			Map<String,Object> expressInfo = (Map<String,Object>) data.get("express_info");
			
			// last_result is taken from express_info when that wrapper is present, otherwise
			// directly from data, so both payload shapes are accepted.
			Map<String,Object> lastData = expressInfo!=null?(Map<String,Object>)expressInfo.get("last_result"):(Map<String,Object>) data.get("last_result");
			logisticsObject = BusinessDataServiceHelper.newDynamicObject("idi_logistics_info");
			
			String order = (String) lastData.get("kuaidi_num");
			String companyCode = (String) lastData.get("company_code");
			String companyName = (String) lastData.get("com_name");
			String logisticStatus = (String) lastData.get("state");
			String isCheck = (String) lastData.get("is_check");
			
			logisticsObject.set("kuaidinum",order);
			logisticsObject.set("companycode", companyCode);
			// The name is looked up only when the payload has a code but no name; if no
			// bd_logisticcomp row matches, the payload's empty name is kept.
			if(StringUtils.isEmpty(companyName) && StringUtils.isNotEmpty(companyCode)) {
				String logisticcompNumber = "bd_logisticcomp";
				// The query runs only when metadata for bd_logisticcomp can be obtained.
				MainEntityType mainType = EntityMetadataCache.getDataEntityType(logisticcompNumber);
				//查询名称
				if(mainType != null ) {
					DynamicObjectCollection compantObj = QueryServiceHelper.query(logisticcompNumber, 
							"name", new QFilter[] {new QFilter("number","=",companyCode)});
					if(compantObj != null && !compantObj.isEmpty()) {
						// If several rows share the number, the first matching row's name is used.
						companyName = ((DynamicObject)compantObj.get(0)).getString("name");
					}
				}
				
			}
			logisticsObject.set("kuadicomname", companyName);
			logisticsObject.set("state", logisticStatus);
			logisticsObject.set("ischeck", isCheck);
			
			List<Map<String,Object>> dataArray = (List<Map<String,Object>>) lastData.get("data");
			// Rows are built only when events are present; otherwise the record has header fields
			// only and no sendtime.
			if(dataArray != null && !dataArray.isEmpty()) {
				DynamicObjectCollection cols = logisticsObject.getDynamicObjectCollection("dataentryentity");
				cols.clear();
				int seq = 0;
				// This is the same reverse walk as the parser: the payload's last event becomes
				// seq 0 and supplies sendtime.
				for(int i = dataArray.size() - 1 ; i >= 0 ; i --) {
					Map<String,Object> logisticMap = dataArray.get(i);
					String areaCode = (String) logisticMap.get("area_code");
					String areaName = (String) logisticMap.get("area_name");
					String context = (String) logisticMap.get("context");
					String ftime = (String) logisticMap.get("f_time");
					String logisticStatusStr = (String) logisticMap.get("status");
					DynamicObject logisticObj = cols.addNew();
					logisticObj.set("areacode", areaCode);
					logisticObj.set("areaname", areaName);
					logisticObj.set("context", context);
					logisticObj.set("ftime", ftime);
					logisticObj.set("status", logisticStatusStr);
					logisticObj.set("seq", seq);
					seq ++;
					if(i == dataArray.size() - 1) {//第一条 ftime 为发货时间
						logisticsObject.set("sendtime", ftime);
					}
					
				}
			}
		}else {
			apiResult = returnKuaidi(false);
		}
		// logisticsObject is null only when data was missing.
		if(logisticsObject != null ) {
			List<QFilter> filters = new ArrayList<>();
			// An existing record is matched on the tracking number alone.
			filters.add(new QFilter("kuaidinum","=",
					logisticsObject.get("kuaidinum") ));
			//判断是否已存在
			DynamicObject logisticsIdDyn = QueryServiceHelper.queryOne("idi_logistics_info", 
					"id", filters.toArray(new QFilter[0]));
			// The new object is saved unless a stored record is found and loaded; in that case the
			// stored record is updated and saved instead.
			DynamicObject saveObj = logisticsObject;
			if(logisticsIdDyn != null) {
				DynamicObject result = BusinessDataServiceHelper.loadSingle(logisticsIdDyn.get("id"), "idi_logistics_info");
				if(result != null) {
					DynamicObjectCollection oldCols = result.getDynamicObjectCollection("dataentryentity");
					DynamicObjectCollection newCols = logisticsObject.getDynamicObjectCollection("dataentryentity");
					// Only rows beyond the stored count are appended. For example, with 3 stored
					// and 5 incoming rows, the incoming rows at indices 3 and 4 are appended.
					// Stored rows are never rewritten, and if the incoming list is not longer,
					// nothing is added.
					int startIndex = oldCols.size();//更新物流
					if(newCols.size() > startIndex) {
						int addCount = newCols.size() - startIndex;
						for(int i = 0; i < addCount; i++) {
							oldCols.add(newCols.get(startIndex + i));
						}
					}
					// State, check flag and company name are always overwritten. sendtime is
					// overwritten only when the payload produced one, so a push with no events
					// keeps the stored send time.
					result.set("state", logisticsObject.get("state"));
					result.set("ischeck", logisticsObject.get("ischeck"));
					result.set("kuadicomname", logisticsObject.get("kuadicomname"));
					if(logisticsObject.get("sendtime") != null) {
						result.set("sendtime", logisticsObject.get("sendtime"));
					}
					saveObj = result;
				}
			}
			
			OperationServiceImpl operationService = new OperationServiceImpl();
			// Saving goes through the local save operation, and its success decides whether the
			// response is 200 or 400.
			OperationResult opResult = operationService.localInvokeOperation("save",
					new DynamicObject[] { saveObj }, OperateOption.create());
			if(opResult.isSuccess()) {
				apiResult = returnKuaidi(true);
			}else {
				apiResult = returnKuaidi(false);
			}
		}else {
			// Reached when data was missing; this repeats the failure result already set above.
			apiResult = returnKuaidi(false);
		}
			
		return apiResult;
	}
	
	/**
	 * 构造返回值
	 * 
	 * @param isSuccess
	 * @return
	 */
	private ApiResult returnKuaidi(boolean isSuccess) {
		ApiResult apiResult = new ApiResult();
		apiResult.setSuccess(isSuccess);
		Map<String,String> statusMap = new HashMap<String,String>();
		// The body carries only a status string, 200 on success and 400 otherwise, alongside the
		// success flag.
		statusMap.put("status",isSuccess?"200":"400");
		apiResult.setData(statusMap);
		return apiResult;
	}

	/**
	 * This overload returns null; only the Map-based overload does any work.
	 */
	public ApiResult doCustomService(WebApiContext ctx) {
		return null;
	}


}
