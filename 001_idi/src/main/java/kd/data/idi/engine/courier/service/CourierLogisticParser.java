/*
 * Turns a courier-tracking JSON response into an unsaved idi_logistics_info object, and builds
 * unsaved idi_logistics_errorinfo records when a lookup fails. parse reads the status, then copies
 * header fields from data.last_result and copies its data array into dataentryentity rows in
 * reverse order. parseError and createError both copy order, company and mobile from a
 * CourierParam and stamp the current time; they differ only in where the message comes from. None
 * of the methods saves what it builds.
 */
package kd.data.idi.engine.courier.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 物流信息返回解析
 */
public class CourierLogisticParser {
	
	/**
	 * 根据API接口返回的信息，生成物流单据
	 * 
	 * @param content
	 * @return
	 */
	public static DynamicObject parse(String content) {
		// Null or empty content yields null, the same result as a non-200 status, so the return
		// value alone does not tell the two cases apart.
		if(StringUtils.isEmpty(content) ) {
			return null;
		}
		
		JSONObject resultJson = JSONObject.parseObject(content);
		int status = resultJson.getInteger("status");
		// Only status 200 produces an object; any other status falls through to the null at the
		// end.
		if(status == 200) {
			JSONObject dataJson = resultJson.getJSONObject("data");
			JSONObject lastJson = dataJson.getJSONObject("last_result");
			String order = lastJson.getString("kuaidi_num");//快递单号
			
			DynamicObject courierObj = BusinessDataServiceHelper.newDynamicObject("idi_logistics_info");
			
			String companyCode = lastJson.getString("company_code");//快递公司代码
			String companyName = lastJson.getString("com_name");//快递公司
			
			courierObj.set("kuaidinum",order);
			courierObj.set("companycode", companyCode);
			courierObj.set("kuadicomname", companyName);
			
			String logisticStatus = lastJson.getString("state");
			String isCheck = lastJson.getString("is_check");
			courierObj.set("state", logisticStatus);
			courierObj.set("ischeck", isCheck);
			
			JSONArray dataArray = lastJson.getJSONArray("data");
			// With no tracking events, the header is still returned, but it has no entry rows and
			// no sendtime.
			if(dataArray == null ||  dataArray.isEmpty() ) {//物流未更新
				return courierObj;
			}
			DynamicObjectCollection cols = courierObj.getDynamicObjectCollection("dataentryentity");
			// The collection is cleared before filling so that only rows from this response
			// remain.
			cols.clear();
			int seq = 0;
			// Walks the array from its last element to its first, so the last element gets seq 0.
			// With three events at indices 0, 1 and 2, index 2 becomes seq 0 and index 0 becomes
			// seq 2.
			for(int i = dataArray.size() - 1 ; i >= 0 ; i --) {
				JSONObject logisticJson = dataArray.getJSONObject(i);
				String areaCode = logisticJson.getString("area_code");
				String areaName = logisticJson.getString("area_name");
				String context = logisticJson.getString("context");
				String ftime = logisticJson.getString("f_time");
				String logisticStatusStr = logisticJson.getString("status");
				DynamicObject logisticObj = cols.addNew();
				logisticObj.set("areacode", areaCode);
				logisticObj.set("areaname", areaName);
				logisticObj.set("context", context);
				logisticObj.set("ftime", ftime);
				logisticObj.set("status", logisticStatusStr);
				logisticObj.set("seq", seq);
				seq ++;
				// True only on the first pass, so sendtime takes the f_time of the array's last
				// element, which is the row stored as seq 0.
				if(i == dataArray.size() - 1) {//第一条 ftime 为发货时间
					courierObj.set("sendtime", ftime);
				}
				
			}
			return courierObj;
		}
		return null;
	}
	
	/**
	 * 快递请求失败，根据失败信息生成错误记录单据
	 * 
	 * @param content
	 * @param param
	 * @return
	 */
	public static DynamicObject parseError(String content, CourierParam param) {
		DynamicObject error = BusinessDataServiceHelper.newDynamicObject("idi_logistics_errorinfo");
		error.set("order",param.getOrder());
		error.set("compnaynum",param.getCompanyNum());
		error.set("mobile",param.getMobile());
		error.set("companyname",param.getComapnyName());
		error.set("createtime",new Date());
		if(!StringUtils.isEmpty(content) ) {
			JSONObject resultJson = JSONObject.parseObject(content);
			// Unlike parse, the status is read as text here so it can be stored in code and
			// compared with the string 401.
			String status = resultJson.getString("status");
			error.set("code",status);
			// For 401, a localized no-result hint replaces the response message; any other status
			// keeps the response's own message field.
			error.set("message","401".equals(status)?
					ResManager.loadKDString("查询无结果，请检查快递单号是否填写正确", "CourierLogisticParser_0", "data-idi-core", new Object[0]):resultJson.getString("message"));
		}else {
			// Without a body, no code is set and the message is a fixed text.
			error.set("message", "logistics is null");
		}
		return error;
	}
	
	/**
	 * 错误信息单据
	 * 
	 * @param message
	 * @param param
	 * @return
	 */
	public static DynamicObject createError(String message, CourierParam param) {
		// Sets the same fields as parseError, but the message is used exactly as given and no code
		// is set.
		DynamicObject error = BusinessDataServiceHelper.newDynamicObject("idi_logistics_errorinfo");
		error.set("message",message);
		error.set("order",param.getOrder());
		error.set("compnaynum",param.getCompanyNum());
		error.set("mobile",param.getMobile());
		error.set("companyname",param.getComapnyName());
		error.set("createtime",new Date());
		return error;
	}

}
