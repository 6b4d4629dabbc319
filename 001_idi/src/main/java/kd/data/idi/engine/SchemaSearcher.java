/*
 * Finds which IDI schemas stored in idi_schema apply to a business bill. Schemas are picked by
 * bill type or by number and built into Schema objects from their rule_tag JSON. The properties
 * their start conditions read are gathered so the bill can be reloaded with just those fields. The
 * public matchCore then checks every start condition in one generated script and returns the hits.
 * The match overloads wrap that with a license check, report the outcome through a SchemaResult
 * status and return only the first hit, while matchAll returns them all.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 规则匹配方法集合
 */
public class SchemaSearcher {

	//排序字段
	private static final String orderByFields = "order,ispreset,createtime";

	/**
	 *  根据实体对象匹配该单据类型下所有启用的方案，按触发条件所需属性加载单据，返回所有符合条件的方案
	 *
	 * @return 符合条件的方案列表，没有方案时返回空列表
	 */
	public List<Schema> matchAll(DynamicObject bizObj) {
		// findByBillAll returns only enabled schemas, so no enable check is needed here; unlike
		// the match overloads, no license check is made either.
		List<Schema> schemaList = findByBillAll(bizObj);
		if (schemaList == null || schemaList.isEmpty()) return Collections.emptyList();
		String billType = bizObj.getDataEntityType().getName();
		Set<String> propSet = new HashSet<>();
		for (Schema schema : schemaList) {
			if (schema.getStartCondition() != null) {
				schema.getStartCondition().extractProperties(propSet, billType, new String[]{billType});
			}
		}
		// The bill is reloaded by its primary key, asking only for the properties collected from
		// the start conditions above.
		bizObj = ExecutorHelper.loadObject(bizObj.getPkValue(), billType, propSet);
		return matchCore(bizObj, schemaList, propSet);
	}

	/**
	 * 根据实体对象匹配方案，loadBill为true时按触发条件所需属性重新加载单据
	 *
	 * @return 返回一个长度为2的数组，第一个元素是SchemaResult，第二个元素是命中的schema
	 */
	public Object[] match(DynamicObject bizObj, boolean loadBill) {
		// Slot 0 always holds the SchemaResult; slot 1 stays null unless a schema matched,
		// including on the license failure path.
		Object[] result = new Object[2];
		SchemaResult schemaResult = new SchemaResult();
		result[0] = schemaResult;
		// Without the PRO_IDI performance-group license, nothing is queried and the status is
		// nolicense.
		LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_IDI");
		boolean hasLicense = checkResult.getHasLicense();
		if (!hasLicense) {
			schemaResult.setStatus("nolicense");
			return result;
		}

		String billType = bizObj.getDataEntityType().getName();

		// Disabled schemas are fetched too, since enable is among the selected fields, so the
		// private matchCore can tell "none enabled" apart from "none defined".
		QFilter[] filters = {
				new QFilter("sourceentitynumber", "=", billType)
		};
		// 加载schema
		DynamicObjectCollection schemaObjList = QueryServiceHelper.query("idi_schema", "id,number,name,rule_tag,enable",
				filters, orderByFields);
		result[1] = matchCore(bizObj, schemaObjList, schemaResult, loadBill);
		return result;
	}

	/**
	 * Reloads the bill before the conditions are checked.
	 */
	public Object[] match(DynamicObject bizObj) {
		return match(bizObj, true);
	}

	/**
	 * 和match功能一样提供给BillControl使用，不会重新加载单据
	 *
	 * @return 返回一个长度为2的数组，第一个元素是SchemaResult，第二个元素是命中的schema
	 */
	public Object[] billControlMatch(DynamicObject bizObj) {
		return match(bizObj, false);
	}

	/**
	 * No rows gives status empty, rows with none enabled gives disable, and enabled schemas with
	 * no satisfied condition gives nostart; in each of these cases null is returned. Otherwise the
	 * first schema of the public matchCore result is returned and the status is left unset.
	 */
	private Schema matchCore(DynamicObject bizObj, DynamicObjectCollection schemaObjList, SchemaResult schemaResult, boolean loadBill) {
		String billType = bizObj.getDataEntityType().getName();

		if (schemaObjList == null || schemaObjList.size() == 0) {
			schemaResult.setStatus("empty");
		} else {
			Set<String> propSet = new HashSet<>();
			List<Schema> schemaList = new ArrayList<>(schemaObjList.size());
			for (DynamicObject schemaObj : schemaObjList) {
				//跳过已经禁用的方案
				if (!"1".equals(schemaObj.getString("enable"))) continue;

				// rule_tag holds the schema as JSON; the row's number, name and id are then set
				// over whatever the JSON carried.
				Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
				schema.setNumber(schemaObj.getString("number"));
				schema.setName(schemaObj.getString("name"));
				schema.setId(schemaObj.getLong("id"));
				schemaList.add(schema);
				if (schema.getStartCondition() != null) {
					//根据方案的触发条件构建查询属性
					schema.getStartCondition().extractProperties(propSet, billType, new String[]{billType});
				}
			}
			if (schemaList.size() > 0) {
				if (loadBill) {
					// With loadBill false, the caller's object is used as is, so it must already
					// hold the fields the conditions read.
					bizObj = ExecutorHelper.loadObject(bizObj.getPkValue(), billType, propSet);
				}

				//取匹配结果中的第一个方案
				schemaList = matchCore(bizObj, schemaList, propSet);
				if (schemaList.size() > 0)
					return schemaList.get(0);
				schemaResult.setStatus("nostart");
			} else {
				schemaResult.setStatus("disable");
			}
		}
		return null;
	}

	/**
	 * A schema whose condition is null, or whose script ends up empty, counts as matched without
	 * running anything. Matched conditional schemas come first, then unconditional ones. Example:
	 * schema 0 has no condition, 1 is true, 2 is false and 3 has no condition. The index list
	 * starts as [0,3], the script yields [1], and the result is schemas 1, 0, 3.
	 */
	public List<Schema> matchCore(DynamicObject bizObj, List<Schema> schemaList, Set<String> propSet) {
		DynamicObjectType dt = bizObj.getDynamicObjectType();
		String billType = dt.getName();

		ScriptLocaleFieldHandler scriptLocaleFieldHandler = new ScriptLocaleFieldHandler();
		String[] billTypes = {billType};

		List<Schema> resultList = new ArrayList<>();
		int len = schemaList.size();
		if (len <= 0) return resultList;

		List<Integer> matchSchemaIndex = new ArrayList<>();
		StringBuilder scriptBuilder = new StringBuilder();
		for (int i = 0; i < len; i++) {
			Schema schema = schemaList.get(i);
			String sourceExpr = schema.getStartCondition() == null ? "" : schema.getStartCondition().getScript();
			String localeScript = scriptLocaleFieldHandler.processLocaleField(sourceExpr, billTypes, bizObj);
			String expr = ScriptUtils.supportEntryProperty(dt, localeScript, 0);
			if (StringUtils.isEmpty(expr)) {
				//没有触发条件的方案直接视为命中
				matchSchemaIndex.add(i);
				continue;
			}

			// Each condition becomes an if block that adds its schema's index to matchList, so all
			// conditions run in a single script call; index 2 with expression X gives "if (X) {
			// matchList.add(2); }".
			String ifStm = String.format("if (%s) {\n  matchList.add(%d);\n}\n", expr, i);
			scriptBuilder.append(ifStm);
		}

		if (scriptBuilder.length() > 0) {
			String script = scriptBuilder.toString();
			SchemaExecutorLogger.info(script);

			Map<String, Object> ctx = new HashMap<>();
			// The generated expressions reach the bill under the key "<billType>_billObj" and
			// record hits in matchList, which this method reads back after the run.
			ctx.put(billType + "_billObj", bizObj);

			List<Integer> matchList = new ArrayList<>();
			ctx.put("matchList", matchList);
			ScriptFormIdHandler.runScript(billType, null, ctx, script);

			if (!matchList.isEmpty()) {
				//把满足触发条件的方案索引添加到matchSchemaIndex的开头
				matchSchemaIndex.addAll(0, matchList);
			}
		}

		if (!matchSchemaIndex.isEmpty()) {
			List<Schema> newSchemaList = new ArrayList<>(matchSchemaIndex.size());
			for (Integer i : matchSchemaIndex) {
				newSchemaList.add(schemaList.get(i));
			}
			resultList = newSchemaList;
		}
		return resultList;
	}

	/**
	 * 根据规则编号列表匹配方案
	 *
	 * @return 返回一个长度为2的数组，第一个元素是SchemaResult，第二个元素是命中的schema
	 */
	public Object[] match(DynamicObject bizObj, List<String> schemaNumbers) {
		Object[] result = new Object[2];
		SchemaResult schemaResult = new SchemaResult();
		result[0] = schemaResult;
		LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_IDI");
		boolean hasLicense = checkResult.getHasLicense();
		if (!hasLicense) {
			schemaResult.setStatus("nolicense");
			return result;
		}

		// A null or empty number list returns the empty status without querying.
		if (schemaNumbers == null || schemaNumbers.isEmpty()) {
			schemaResult.setStatus("empty");
			return result;
		}

		// 加载schema
		DynamicObjectCollection schemaObjList = QueryServiceHelper.query("idi_schema", "id,number,name,rule_tag,enable",
				new QFilter[]{new QFilter("number", "in", schemaNumbers)}, orderByFields);
		result[1] = matchCore(bizObj, schemaObjList, schemaResult, true);
		return result;
	}

	/**
	 * 根据规则编号匹配方案
	 *
	 * @return 返回一个长度为2的数组，第一个元素是SchemaResult，第二个元素是命中的schema
	 */
	public Object[] match(DynamicObject bizObj, String schemaNumber) {
		Object[] result = new Object[2];
		SchemaResult schemaResult = new SchemaResult();
		result[0] = schemaResult;
		LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_IDI");
		boolean hasLicense = checkResult.getHasLicense();
		if (!hasLicense) {
			schemaResult.setStatus("nolicense");
			return result;
		}

		// A null or empty number returns the empty status without querying.
		if (StringUtils.isEmpty(schemaNumber)) {
			schemaResult.setStatus("empty");
			return result;
		}

		// 加载schema
		DynamicObjectCollection schemaObjList = QueryServiceHelper.query("idi_schema", "id,number,name,rule_tag,enable",
				new QFilter[]{new QFilter("number", "=", schemaNumber)}, orderByFields);
		result[1] = matchCore(bizObj, schemaObjList, schemaResult, true);
		return result;
	}

	/**
	 * Appends an enable = '1' filter to the caller's list, so that list grows by one entry per
	 * call. Null or empty filters return an empty list without querying. Only number and name are
	 * copied from each row onto its Schema.
	 */
	public List<Schema> findSchema(List<QFilter> filters) {
		if (filters == null || filters.isEmpty()) return Collections.emptyList();
		// 只加载启用的方案
		filters.add(new QFilter("enable", "=", '1'));
		DynamicObject[] schemaObjList = BusinessDataServiceHelper.load("idi_schema",
				"id,number,name,rule_tag",
				filters.toArray(new QFilter[0]), orderByFields);
		List<Schema> schemaList = new ArrayList<>(schemaObjList.length);
		for (DynamicObject schemaObj : schemaObjList) {
			Schema schema = IDIJSONUtils.cast(schemaObj.getString("rule_tag"), Schema.class);
			schema.setNumber(schemaObj.getString("number"));
			schema.setName(schemaObj.getString("name"));
			schemaList.add(schema);
		}
		return schemaList;
	}

	/**
	 * A null bill gives an empty list; otherwise all enabled schemas whose source entity is the
	 * bill's type are returned, in orderByFields order.
	 */
	public List<Schema> findByBillAll(DynamicObject bizObj) {
		if (bizObj == null) return Collections.emptyList();
		String billType = bizObj.getDataEntityType().getName();
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("sourceentitynumber", "=", billType));

		// 加载该单据类型下的schema
		return findSchema(filters);
	}
}
