/*
 * Turns a JSON recognition result into new, unsaved "idi_invoice" dynamic objects.
 * parseInvoiceResult fills each object with recognizeSuccessInvoice. It then stamps a duplicate
 * key built from selected key/value rows for invoice types "9" and "10". convertInvoiceMap later
 * flattens such objects into maps with lowercased keys, and regroups item rows into one map per
 * item.
 */
package kd.data.idi.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class InvoiceParser {
	private static final String INVOICEFORM = "idi_invoice";
	private static final String BILLID = "billid";
	private static final String INVOICEDATE = "invoicedate";
	private static final String IMAGENUMBER = "imagenumber";
	private static final String CREATETIME = "createtime";
	private static final String INVOICECODE = "invoicecode";
	private static final String INVOICETYPE = "invoicetype";
	private static final String INVOICENO = "invoiceno";
	private static final String ENTRYKEYVALUE = "entrykeyvalue";
	private static final String INVOICEKEY = "invoicekey";
	private static final String INVOICEVALUE = "invoicevalue";
	/**
	 * Holds the name of the field that gets the duplicate key; it is also read back into the map
	 * in convertInvoiceMap.
	 */
	private static String DUPLICATEFIELD = "indexfield";
	private static final String INVOICEID = "invoiceid";
	private static final String IMAGENO = "imagenumber";
	private static final String IMAGEPAGE = "imagepage";

	public static String getImageNumber(String billIdStr) {
		// Reads the image number of the bill's "billimagemaintain" record, or "" when there is
		// none.
		DynamicObject bill = QueryServiceHelper.queryOne("billimagemaintain", IMAGENUMBER,
				new QFilter[] { new QFilter("\r\n" + "billid", "=", billIdStr) });
		if (bill == null) {
			return "";
		}
		return bill.getString(IMAGENUMBER);
	}

	public static List<DynamicObject> parseInvoiceResult(String result, String billIdStr) {
		JSONObject resultJson = JSONObject.parseObject(result);

		String errorCode = resultJson.getString("errcode");
		// The image lookup runs once per result, before the error code is checked.
		String imageNumber = getImageNumber(billIdStr);
		// Any errcode other than "0000", a missing "data" object or an empty "invoice" array gives
		// null, not an empty list.
		if ("0000".equals(errorCode)) {
			JSONObject dataJson = resultJson.getJSONObject("data");
			if (dataJson == null) {
				return null;
			}
			JSONArray invoiceJsonArray = dataJson.getJSONArray("invoice");
			if (invoiceJsonArray == null || invoiceJsonArray.isEmpty()) {
				return null;
			}
			List<DynamicObject> successInvoiceList = new ArrayList(invoiceJsonArray.size());
			for (int i = 0; i < invoiceJsonArray.size(); i++) {
				DynamicObject invoiceObj = recognizeSuccessInvoice(invoiceJsonArray.getJSONObject(i), billIdStr,
						imageNumber);
				// The duplicate key depends on the key/value rows, so it can only be built after
				// recognizeSuccessInvoice has filled them.
				trainAndPlanInvoiceHandle(invoiceObj);
				successInvoiceList.add(invoiceObj);
			}
			return successInvoiceList;
		}
		return null;
	}

	public static void trainAndPlanInvoiceHandle(DynamicObject invoiceData) {
		String key = buildTrainAndPlanInvoiceKey(invoiceData);
		// An empty key leaves the duplicate field unset.
		if (StringUtils.isNotEmpty(key)) {
			invoiceData.set(DUPLICATEFIELD, key);
		}
	}

	public static DynamicObject recognizeSuccessInvoice(JSONObject data, String billIdStr, String imageNumber) {
		DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject(INVOICEFORM);
		invoiceObj.set(BILLID, billIdStr);
		invoiceObj.set(IMAGENUMBER, imageNumber);
		// Code, type and number default to "" when absent, but invoiceDate is stored as received,
		// even if null.
		invoiceObj.set(INVOICECODE, data.getString("invoiceCode") == null ? "" : data.getString("invoiceCode"));

		String invoiceDate = data.getString("invoiceDate");
		invoiceObj.set(INVOICEDATE, invoiceDate);

		String invoiceType = data.getString("invoiceType") == null ? "" : data.getString("invoiceType");
		invoiceObj.set(INVOICETYPE, invoiceType);

		invoiceObj.set(INVOICENO, data.getString("invoiceNo") == null ? "" : data.getString("invoiceNo"));
		invoiceObj.set(CREATETIME, new Date());

		String checkStatus = data.getString("checkStatus");

		// Only checkStatus "2" gives "0"; any other value, including a missing one, gives "1".
		String isTrue = "2".equals(checkStatus) ? "0" : "1";
		JSONArray items = data.getJSONArray("items");

		if (items != null) {
			DynamicObjectCollection entryEntityCollection = invoiceObj.getDynamicObjectCollection("entryentity");
			DynamicObjectType entryEntityType = entryEntityCollection.getDynamicObjectType();
			// Each item object becomes one row per key, all tagged with the item's position. For
			// example, item 0 with three keys adds three rows with index 0, and convertInvoiceMap
			// relies on this grouping.
			for (int i = 0; i < items.size(); i++) {
				JSONObject ser = items.getJSONObject(i);
				Iterator iterator = ser.entrySet().iterator();
				while (iterator.hasNext()) {
					DynamicObject entryEntity = new DynamicObject(entryEntityType);
					Map.Entry entry = (Map.Entry) iterator.next();
					entryEntity.set("invoiceentrykey", entry.getKey());
					entryEntity.set("invoiceentryvalue", entry.getValue());
					entryEntity.set("invoiceentryindex", Integer.valueOf(i));
					entryEntityCollection.add(entryEntity);
				}
			}
		}

		DynamicObjectCollection entryKeyValueCollection = invoiceObj.getDynamicObjectCollection("entrykeyvalue");
		DynamicObjectType entryKeyValueType = entryKeyValueCollection.getDynamicObjectType();
		// Every top-level JSON key becomes a row with its raw value, so "items" is also stored
		// here.
		Iterator iterator = data.entrySet().iterator();
		while (iterator.hasNext()) {
			DynamicObject entryKeyValue = new DynamicObject(entryKeyValueType);
			Map.Entry entry = (Map.Entry) iterator.next();
			entryKeyValue.set("invoicekey", entry.getKey());
			entryKeyValue.set("invoicevalue", entry.getValue());
			entryKeyValueCollection.add(entryKeyValue);
		}
		// The isTrue flag is added as a final key/value row.
		DynamicObject entryKeyValue = new DynamicObject(entryKeyValueType);
		entryKeyValue.set("invoicekey", "isTrue");
		entryKeyValue.set("invoicevalue", isTrue);
		entryKeyValueCollection.add(entryKeyValue);
		return invoiceObj;
	}

	public static String buildTrainAndPlanInvoiceKey(DynamicObject invoiceData) {
		
		String invoiceType = invoiceData.getString(INVOICETYPE);
		// Only invoice types "9" and "10" get a key; every other type gives "".
		if (StringUtils.isNotEmpty(invoiceType)
				&& ("9".equals(invoiceType) || "10".equals(invoiceType))) {
			String[] fields;
			if ("9".equals(invoiceType)) {
				fields = getTrainField();
			} else {
				fields = getPlanField();
			}
			DynamicObjectCollection entryKeyValueCollection = invoiceData.getDynamicObjectCollection("entrykeyvalue");
			StringBuilder duduplicate = new StringBuilder();
			// Parts follow the order of the field array, keys match case-insensitively, and empty
			// values are skipped. Example: "trainNum=X|invoiceDate=Y", with the trailing '|' cut
			// off below.
			for (String field : fields) {
				for (DynamicObject dynamicObject : entryKeyValueCollection) {
					String invoiceKey = dynamicObject.getString("invoicekey");
					if (field.equalsIgnoreCase(invoiceKey) && StringUtils.isNotEmpty(dynamicObject.getString("invoicevalue"))) {
						duduplicate.append(field).append('=').append(dynamicObject.getString("invoicevalue")).append('|');
					}
				}
			}
			return duduplicate.length() > 0 ? duduplicate.substring(0, duduplicate.length() - 1) : "";
		}
		return "";
	}
	
	/**
	 * A new array is returned on each call, so callers may change it.
	 */
	public static String[] getTrainField() {
		return new String[] { "printingSequenceNo", "trainNum", "invoiceDate" };
	}
	
	public static String[] getPlanField() {
		return new String[] { "electronicTicketNum", "customerIdentityNum", "printNum" };
	}

	public static List<Map<String, Object>> convertInvoiceMap(List<DynamicObject> invoiceList) {
		List<Map<String, Object>> values = new ArrayList(invoiceList.size());
		for (DynamicObject invoice : invoiceList) {
			Map<String, Object> invoiceMap = new HashMap();
			invoiceMap.put(INVOICEID, invoice.getPkValue());
			invoiceMap.put(INVOICENO, invoice.getString(INVOICENO));
			invoiceMap.put(IMAGENUMBER, invoice.getString(IMAGENUMBER));
			invoiceMap.put(IMAGEPAGE, invoice.getString(IMAGEPAGE));
			invoiceMap.put(INVOICECODE, invoice.getString(INVOICECODE));
			invoiceMap.put(INVOICETYPE, invoice.getString(INVOICETYPE));
			invoiceMap.put(DUPLICATEFIELD, invoice.getString(DUPLICATEFIELD));
			
			DynamicObjectCollection invoiceEntry = invoice.getDynamicObjectCollection(ENTRYKEYVALUE);

			// Key/value rows are lowercased and can overwrite header entries put above. For
			// example, the row "invoiceNo" becomes "invoiceno" and replaces the header value.
			for (DynamicObject entry : invoiceEntry) {
				invoiceMap.put(entry.getString(INVOICEKEY).toLowerCase(), entry.get(INVOICEVALUE));
			}
			DynamicObjectCollection entryEntityCollection = invoice.getDynamicObjectCollection("entryentity");
			if (CollectionUtils.isNotEmpty(entryEntityCollection)) {
				List<Map<String, Object>> itemList = new ArrayList(3);
				// A new row map starts whenever the item index changes from the previous row.
				// Example: indices 0,0,1 give two maps; rows of one item must therefore be stored
				// consecutively.
				int rowIndex = -1;
				Map<String, Object> rowMap = new HashMap(15);
				for (DynamicObject dynamicObject : entryEntityCollection) {
					int index = dynamicObject.getInt("invoiceentryindex");
					if (rowIndex != index) {
						rowMap = new HashMap(15);
						itemList.add(rowMap);
						rowIndex = index;
					}
					String key = dynamicObject.getString("invoiceentrykey");
					key = key.toLowerCase(Locale.ENGLISH);
					// The item-level "taxAmount" key is exposed as "itemtaxamount".
					if ("taxamount".equals(key)) {
						key = "itemtaxamount";
					}
					Object value = dynamicObject.get("invoiceentryvalue");
					rowMap.put(key, value);
				}
				invoiceMap.put("items", itemList);
			}
			values.add(invoiceMap);
		}
		return values;
	}
}
