/*
 * Finds the target bills linked to one source bill by a configured match condition and returns
 * them as BillLinkRelation records. queryBills is the entry point. First, parseBillRelation splits
 * the condition's field pairings into head and entry comparisons and writes the source bill's
 * values into the rows to build one QFilter. Then the matching target ids are queried and each
 * bill is loaded with a sub-type built from the selected columns. Last, buildBillRelation pairs
 * each source entry row with the target bills and, where target entry fields are compared, with
 * the matching target entry indexes. The Conditions object filled by the parse is the shared state
 * read by every later step, so the parse must run before the query and the matching.
 */
package kd.data.idi.engine;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.BillInfo;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillConfig;

/**
 * 通过单据联合条件查找单据联系
 */
public class CustomizedRelationBillChecker {

	/**
	 * Row limit for the target query when bill content is checked. It is also the total number of
	 * linked target bills at which buildBillRelation stops adding passes.
	 */
	private static final int MAX_CONTENT = 1000;
	/**
	 * Smaller row limit used for CheckBillExists, where only the presence of a linked bill
	 * matters.
	 */
	private static final int MAX_EXISTS = 100;

	/**
	 * Source bill whose field values are written into the match condition; its type becomes
	 * srcType.
	 */
	private DynamicObject srcBillObj;

	/**
	 * Supplies the target entity number used for metadata lookup, the query and loading.
	 */
	private BillInfo matchBill;

	/**
	 * Holds the match condition and the check type; parseBillRelation rewrites the rows of that
	 * match condition in place.
	 */
	private LinkUpBillConfig billConfig;

	/**
	 * Supplies the rule scripts and hover fields whose target properties are added to the queried
	 * columns, and the check type that sets the query limit.
	 */
	private Decision decision;

	/**
	 * Filled by parseBillRelation and then read by the query, selector building and matching
	 * steps.
	 */
	private Conditions conditions;

	private MainEntityType srcType;

	private MainEntityType targetType;

	/**
	 * One source-to-target field pairing. When isEntry_src_prop_name is true, src_prop_value is a
	 * List with one value per source entry row; otherwise it is a single head value.
	 * link_prop_name keeps the full target path, such as entry.field.
	 */
	private static class Condition {

		/** 是否是分录 */
		private boolean isEntry_src_prop_name;

		/** 源单-字段值 */
		private Object src_prop_value;

		/** 目标单-属性名 */
		private String link_prop_name;

		/** 目标单-属性例如分录 */
		private boolean isEntry_link_pro_name;

	}

	/**
	 * Parsed form of the match condition. headParams and entryParams are split by whether the
	 * target property lies in an entry, not by the source side. At most one source entry
	 * collection and one target entry collection are accepted; a second one makes
	 * parseBillRelation throw.
	 */
	static class Conditions {

		/** 源单- 分录名字 */
		private String src_entry_name = null;

		/** 目标单-分录名字 */
		private String link_entry_name = null;

		/** 源单-分录字段数量 */
		private int src_entry_size = 0;

		/** 表头值匹配 */
		private List<Condition> headParams = new ArrayList<>();

		/** 分录值匹配 */
		private List<Condition> entryParams = new ArrayList<>();

		/** 目标单查询条件 */
		private QFilter valueFilter = null;

		/** 源单-分录名字 */
		public String getSrc_entry_name() {
			return src_entry_name;
		}

		public void setSrc_entry_name(String src_entry_name) {
			this.src_entry_name = src_entry_name;
		}

		/** 目标单-分录名字 */
		public String getLink_entry_name() {
			return link_entry_name;
		}

		public void setLink_entry_name(String link_entry_name) {
			this.link_entry_name = link_entry_name;
		}

		/**
		 * Row count of the source entry, taken when that entry is first met; buildBillRelation
		 * makes that many passes, and at least one.
		 */
		public int getSrc_entry_size() {
			return src_entry_size;
		}

		public void setSrc_entry_size(int src_entry_size) {
			this.src_entry_size = src_entry_size;
		}
	}

	/**
	 * Only stores the inputs and resolves both entity types; the Conditions stay empty until
	 * queryBills calls parseBillRelation.
	 */
	public CustomizedRelationBillChecker(DynamicObject srcBillObj, BillInfo matchBill,
		Decision decision, LinkUpBillConfig billConfig) {
		this.srcBillObj = srcBillObj;
		this.matchBill = matchBill;
		this.decision = decision;
		this.billConfig = billConfig;

		// 源单
		this.srcType = (MainEntityType) srcBillObj.getDataEntityType();
		// 目标单
		this.targetType = EntityMetadataCache.getDataEntityType(matchBill.getEntityNumber());

		this.conditions = new Conditions();
	}

	/**
	 * Returns the live Conditions instance, so its content depends on whether queryBills has
	 * already run.
	 */
	public Conditions getConditions() {
		return this.conditions;
	}

	/**
	 * 按照构适好的本地单据列表直接构建单据与单据的连接关系
	 *
	 * @return /
	 */
	public List<BillLinkRelation> queryBills() {

		// 构建查询条件（分录不能转化为单据间的关联）
		parseBillRelation();
		// 数据筛选条件（实际为表头)
		QFilter filter = this.conditions.valueFilter;

		// 获取目标单据上，校验规则告警接要查询的列
		String selectors = getSelectors(this.conditions, this.decision, this.matchBill.getEntityNumber());
		// Exists checks only need to know that a link is there, so they fetch at most 100 rows
		// instead of 1000.
		int top = MAX_CONTENT;
		if (this.decision.getLinkUpBillConfig().getCheckType() == LinkUpBillConfig.CheckType.CheckBillExists) {
			top = MAX_EXISTS;
		}

		// Collects distinct target ids; the set keeps each id once even if the result rows repeat
		// it.
		Set<Object> idSet = new HashSet<>(2);

		try (
			// 得到目标单前 top 条数据
			DataSet dataSet = QueryServiceHelper.queryDataSet("queryBills", this.matchBill.getEntityNumber(), selectors,
				new QFilter[]{filter}, null, top)) {
			if (dataSet != null) {
				for (Row row : dataSet) {
					idSet.add(row.get("id"));
				}
			}
		}
		DynamicObject[] targetBills = null;
		// No target passed the filter, so no relation is built and buildBillRelation is not
		// called.
		if (idSet.isEmpty()) {
			// 没有关联的单据
			return new ArrayList<>();
		} else {
			Object[] pkValues = idSet.toArray();

			targetBills = new DynamicObject[pkValues.length];
			// The comma list used for the query also limits the properties each bill is loaded
			// with, so rule and hover fields are present on the loaded objects.
			String[] fields = selectors.split(",");
			Set<String> fieldSet = Sets.newHashSetWithExpectedSize(fields.length);
			for (String field : fields) {
				fieldSet.add(field);
			}

			DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(this.matchBill.getEntityNumber(),
				ExecutorHelper.trimEntry(this.matchBill.getEntityNumber(), fieldSet));
			// Loads bills one at a time by primary key, in the id set's iteration order rather
			// than the query order.
			for (int i = 0; i < pkValues.length; i++) {
				targetBills[i] = BusinessDataReader.loadSingle(pkValues[i], type);
			}

		}

		// 构建联系
		return buildBillRelation(targetBills);
	}

	/**
	 * 通用构建联系：适用于表头+分录 = 分录更新，只有表头更新一对多=0，或者是一对一=0/1
	 *
	 * @param targetBills /
	 * @return /
	 */
	private List<BillLinkRelation> buildBillRelation(DynamicObject[] targetBills) {
		// Makes one pass per source entry row, or a single pass when no source entry field is
		// compared. For example, a source entry with 3 rows gives passes 0, 1 and 2, and each pass
		// can add one relation.
		List<BillLinkRelation> billRelations = new ArrayList<>();
		// 源单关联分录对象
		// 校验源单循环次数：分录循环次数，因为分录收尾关联会换分录
		int loopSize = Math.max(1, this.conditions.src_entry_size);
		// 两单联系是一样，找到符合关联的单据（源单分录值和目标单一面的属性值a.b, 部分a.是分录，去除"a."进行匹配, 目标单分录值过滤掉非
		// a分录记录继续使用条件匹配ok）
		for (int srcEntryIndex = 0; srcEntryIndex < loopSize; srcEntryIndex++) {
			// 查找匹配的目标单
			List<DynamicObject> linkObjs = findLinkObjects(targetBills, this.conditions, srcEntryIndex);
			// When entry pairings exist but no target collection entry was recorded,
			// link_entry_name is null and neither branch below adds a relation for this pass.
			if (!linkObjs.isEmpty()) {
				BillLinkRelation relation = new BillLinkRelation();
				relation.setSrcBillObj(this.srcBillObj);

				// 分录更新
				// 源单分录名字不为空，说明源单有分录，而且涉及到分录循环
				if (this.conditions.src_entry_name != null) {
					relation.setSrcEntryName(this.conditions.src_entry_name);
					relation.setSrcEntryIndex(srcEntryIndex);
				}
				// 无分录关联
				if (this.conditions.entryParams.isEmpty()) {
					// 一对一、一对多
					relation.setLinkBillObjs(linkObjs);
					// With only head pairings, every found target bill joins the relation as is.
					billRelations.add(relation);
				} else if (this.conditions.link_entry_name != null) {
					// 分录更新，若有，找出分录关联（多到多关系）
					relation.setLinkEntryName(this.conditions.link_entry_name);
					// For entry pairings, a target bill is kept only if at least one of its entry
					// rows matches this source row. Its matching row indexes are stored at the
					// same list position as the bill.
					relation.setLinkEntryIndexList(new ArrayList<>());
					relation.setLinkBillObjs(new ArrayList<>());
					for (DynamicObject linkObj : linkObjs) {
						List<Integer> entryIndex = findLinkEntries(linkObj, this.conditions, srcEntryIndex);
						if (!entryIndex.isEmpty()) {
							relation.getLinkBillObjs().add(linkObj);
							relation.getLinkEntryIndexList().add(entryIndex);
						}
					}
					// A pass in which no target entry row matched adds nothing.
					if (relation.getLinkBillObjs().size() > 0) {
						billRelations.add(relation);
					}
				}
			}

			// 已找到足够的记录，退出
			if (count(billRelations) >= CustomizedRelationBillChecker.MAX_CONTENT) {
				// The cap counts target bills across all relations, so a bill linked from two
				// source rows counts twice. It is checked after each pass, so the total can pass
				// 1000 by one pass.
				break;
			}
		}

		return billRelations;
	}

	/**
	 * 根据联系计算总联系数量，直接看目标单列表数量之和
	 *
	 * @param billRelations /
	 * @return /
	 */
	private int count(List<BillLinkRelation> billRelations) {
		// Sums the target bill list sizes; for example, relations with 2 and 3 bills give 5.
		int count = 0;
		for (BillLinkRelation relation : billRelations) {
			count += relation.getLinkBillObjs().size();
		}
		return count;
	}

	/**
	 * Splits the match condition rows. Every row that is not a field-to-field comparison
	 * (FIELDEQUAL) is removed from the configured condition, leaving only the field pairings there
	 * for parseBillRelation. Every row, pairings included, is also added to the returned
	 * condition. Because the row objects are shared, the later rewrite of a pairing into an EQUAL
	 * or IN row also shows up in the returned filter.
	 */
	private FilterCondition buildValueFilter(IDICondition matchCondition) {
		// 不依赖源单字段值的数值条件
		FilterCondition valueFilterCondition = new FilterCondition();
		// 匹配条件
		FilterCondition filterCondition = matchCondition.getFilterCondition();
		// Matches relative period operators such as IDI_BETWEEN_3M or IDI_BETWEEN_HY. Group 1 is
		// the count or H, and group 2 is the unit.
		Pattern pattern = Pattern.compile("^IDI_BETWEEN_([0-9|H]+)([MWY])$");

		DateFormat dateTimeFormat = KDDateFormatUtils.getDateTimeFormat();
		List<SimpleFilterRow> rows = filterCondition.getFilterRow();
		for (int index = 0; index < rows.size(); index++) {
			boolean isValueFilter = true;
			SimpleFilterRow filterRow = rows.get(index);
			Matcher matcher = pattern.matcher(filterRow.getCompareType());
			if (matcher.matches()) {
				Date theDate = new Date();
				filterRow.setCompareType(CompareTypeEnum.BETWEEN.getId());

				String d = matcher.group(1);
				String t = matcher.group(2);
				// Default count of one period. It is kept when group 1 cannot be parsed, for
				// example when it holds the pipe character that the character class allows.
				int dt = 1;
				if (!StringUtils.isEmpty(d)) {
					// H means half a period and is defined only for years: HY becomes 6 months,
					// while HM or HW throws.
					if ("H".equals(d)) {
						dt = 6;
						if ("Y".equals(t)) {
							t = "M";
						} else {
							String text = ResManager.loadKDString("不支持的日期期间",
								"CustomizedRelationBillChecker_0", "data-idi-core", new Object[0]);
							throw new KDBizException(text);
						}
					} else {
						// Parse failures are ignored, so the count stays at 1.
						try {
							dt = Integer.parseInt(d);
						} catch (Throwable e) {
							// IGNORE
						}
					}
				}
				Date beginDate;
				// The range runs from now minus the period to now; for example, IDI_BETWEEN_2W
				// starts 2 weeks before the current time.
				if ("M".equals(t)) {
					beginDate = KDDateUtils.addMonths(theDate, -1 * dt);
				} else if ("W".equals(t)) {
					beginDate = KDDateUtils.addWeeks(theDate, -1 * dt);
				} else if ("Y".equals(t)) {
					beginDate = KDDateUtils.addYears(theDate, -1 * dt);
				} else {
					beginDate = KDDateUtils.addDays(theDate, -1);
				}

				List<FilterValue> fvList = new ArrayList<>();
				// 开始时间
				FilterValue filterValue = new FilterValue();
				// Both bounds are written as strings in the date-time format, since filter values
				// are strings.
				filterValue.setValue(dateTimeFormat.format(beginDate));
				fvList.add(filterValue);
				// 结束时间
				FilterValue filterValue1 = new FilterValue();
				filterValue1.setValue(dateTimeFormat.format(theDate));
				fvList.add(filterValue1);
				filterRow.setValue(fvList);

			} else if (CompareTypeEnum.TODAY.getId().equals(filterRow.getCompareType()) ||
				CompareTypeEnum.YESTERDAY.getId().equals(filterRow.getCompareType())) {

				Date date;
				if (CompareTypeEnum.TODAY.getId().equals(filterRow.getCompareType())) {
					// 今天
					date = KDDateUtils.today();

				} else {
					// 昨天
					date = KDDateUtils.addDays(KDDateUtils.today(), -1);

				}
				// Today and yesterday become an equality on KDDateUtils.today(), or on one day
				// before it, formatted as a date-time string.
				filterRow.setCompareType(CompareTypeEnum.EQUAL.getId());
				FilterValue filterValue = new FilterValue();
				// 日期值等于
				filterValue.setValue(dateTimeFormat.format(date));
				filterRow.setValue(Collections.singletonList(filterValue));
			} else if (CompareTypeEnum.FIELDEQUAL.getId().equals(filterRow.getCompareType())) {
				// Field-to-field rows stay in the configured condition; parseBillRelation later
				// replaces their values with source bill values.
				isValueFilter = false;
			}

			if (isValueFilter) {
				// Stepping the index back after a removal keeps the loop from skipping the row
				// that shifts into this position.
				rows.remove(index);
				--index;
			}
			// Added whether or not the row was removed, so the returned condition holds every row
			// in its original order.
			valueFilterCondition.addFilterRow(filterRow);
		}
		return valueFilterCondition;
	}

	/**
	 * 解析按条件匹配出目标单，就源单是否存在来说，源单有多条分录也仅一次查询，源单存在联系，其联系关键值一样
	 * 目标单列表时，分录内关联条件再次过滤
	 */
	private void parseBillRelation() {
		// The rows of this condition are changed in place: buildValueFilter removes the value
		// rows, and the loop below rewrites the remaining pairings.
		IDICondition matchCondition = this.billConfig.getMatchCondition();

		FilterCondition valueFilterCondition = buildValueFilter(matchCondition);
		// 拼查询条件
		if (matchCondition.getFilterCondition().getFilterRow().isEmpty()) {
			String text = ResManager.loadKDString("未配置源单和目标单字段关系",
				"CustomizedRelationBillChecker_2", "data-idi-core", new Object[0]);
			throw new KDBizException(text);
		}
		// Entry keys include sub-entity names and head-level multi-select basedata fields, so a
		// first path segment found here marks the property as entry data.
		Set<String> srcEntryKeySet = allEntryKey(this.srcType);
		Set<String> targetEntryKeySet = allEntryKey(this.targetType);

		DateFormat dateTimeFormat = KDDateFormatUtils.getDateTimeFormat();
		/**
		 * 查出源单的关联条件
		 * 源单值可能重复，加个额外字段，进行分录匹配可以跳过
		 */
		for (SimpleFilterRow row : matchCondition.getFilterCondition().getFilterRow()) {
			// 目标单属性名字(可能是表头，也可能是分录
			String targetPropName = row.getFieldName();
			// 源单属性名字（可能是表头，也可能是分录）
			String srcPropName = (String) ((FilterValue) row.getValue().get(0)).getValue();
			// 分录要拆分父子开始第1个元素为父，第2个元素为子
			String[] props = targetPropName.split("\\.");
			// For a pairing row, the field name is the target property and the first value holds
			// the source property path.
			String entryName = null;
			Condition condition = new Condition();
			condition.link_prop_name = targetPropName;
			// The first path segment decides whether the target property sits in an entry; for
			// example, entryentity.qty gives entryentity.
			entryName = props[0];
			// 分录更新
			if (props.length >= 2 && targetEntryKeySet.contains(entryName)) {
				// 有分录
				IDataEntityProperty entityProperty = this.targetType.findProperty(entryName);
				// 目标单的分录可能是表头也可能不是（可能是单据体、也可能是金额分录、交易，因为多对多分录更新
				if (entityProperty instanceof ICollectionProperty) {
					// Only collection properties fix the target entry name. A head multi-select
					// basedata path still counts as an entry pairing but leaves link_entry_name
					// unchanged.
					if (this.conditions.link_entry_name != null && !entryName.equals(this.conditions.link_entry_name)) {
						// 目标单分录只能有一个
						String text = ResManager.loadKDString("规则中存在多个目标单的分录",
							"CustomizedRelationBillChecker_3", "data-idi-core", new Object[0]);
						throw new KDBizException(text);
					}
					this.conditions.link_entry_name = entryName;
				}
				this.conditions.entryParams.add(condition);
				condition.isEntry_link_pro_name = true;
			} else {
				// 表头
				this.conditions.headParams.add(condition);
				condition.isEntry_link_pro_name = false;
			}

			// The source path is classified the same way, against the source entity.
			props = srcPropName.split("\\.");
			entryName = props[0];
			// 分录查找
			if (props.length >= 2 && srcEntryKeySet.contains(entryName)) {
				// 源单有分录
				IDataEntityProperty entityProperty = this.srcType.findProperty(entryName);
				if (entityProperty instanceof ICollectionProperty) {
					// A second, different source entry collection is rejected, because the passes
					// loop over a single source entry.
					if (this.conditions.src_entry_name != null && !entryName.equals(this.conditions.src_entry_name)) {
						String text = ResManager.loadKDString("规则中存在多个源单的分录",
							"CustomizedRelationBillChecker_4", "data-idi-core", new Object[0]);
						throw new KDBizException(text);
					}
					// The row count is read once, from the first pairing that names this entry.
					if (this.conditions.src_entry_name == null) {
						this.conditions.src_entry_name = entryName;
						DynamicObjectCollection entryCol = this.srcBillObj.getDynamicObjectCollection(entryName);
						// A null collection leaves the size at 0, which still gives one pass.
						if (entryCol != null) {
							this.conditions.src_entry_size = entryCol.size();
						}
					}
				}

				// Set for any entry-key path, head multi-select basedata included, so the value
				// read below is then used as a List.
				condition.isEntry_src_prop_name = true;
			} else {
				condition.isEntry_src_prop_name = false;
				// 源单字段取自表头
			}

			// 源单值，存在多个，源单有多条分录，多条分录的属性人多个时候，查找存在目标单与其关联的是匹配查询条件，源单分录不匹配在目标单关联分录过程中过滤，先查后在源单分录中循环
			condition.src_prop_value = getSrcPropValue(this.srcBillObj, srcPropName);

			List<FilterValue> fvList = new ArrayList<>(10);
			if (condition.isEntry_src_prop_name) {
				// 源单属性来自分录,且存在着修改（修改直接build filter tree会报错误），不切实际根据源单值来查源单匹配的目标单，只能查出单据，然后去循环源单分录，筛选出匹配的目标单
				List objs = (List) condition.src_prop_value;
				// Entry source values become one IN list covering every source row at once; the
				// per-row matching happens later, in findLinkEntries.
				row.setCompareType(CompareTypeEnum.IN.getId());
				// An empty or null value list leaves the IN row with no values.
				if (CollectionUtils.isNotEmpty(objs)) {
					for (Object obj : objs) {
						FilterValue filterValue = new FilterValue();
						if (obj instanceof Date) {
							// Dates are sent as date-time strings and other values in their string
							// form; a null item stays null.
							filterValue.setValue(dateTimeFormat.format(obj));
						} else {
							filterValue.setValue(obj == null ? null : String.valueOf(obj));
						}
						fvList.add(filterValue);
					}
				}
			} else {
				// A head source value becomes a single EQUAL value. An empty string has already
				// become the placeholder text, so it matches only targets holding that text.
				row.setCompareType(CompareTypeEnum.EQUAL.getId());

				FilterValue filterValue = new FilterValue();
				if (condition.src_prop_value instanceof Date) {
					filterValue.setValue(dateTimeFormat.format(condition.src_prop_value));
				} else {
					filterValue.setValue(condition.src_prop_value == null ? null : String.valueOf(condition.src_prop_value));
				}
				fvList.add(filterValue);
			}
			// Because this row object is also in valueFilterCondition, the rewrite becomes part of
			// the query filter.
			row.setValue(fvList);

		}
		if (!valueFilterCondition.getFilterRow().isEmpty()) {
			// 单据本身可构建filter tree
			FilterBuilder filterBuilder = new FilterBuilder(this.targetType, valueFilterCondition);
			try {
				// Any build error is rethrown as a business exception carrying the original
				// message.
				filterBuilder.buildFilter(false);
			} catch (Exception ex) {
				String text = ResManager.loadKDString("查找规则有错误",
					"CustomizedRelationBillChecker_1", "data-idi-core", new Object[0]);
				throw new KDBizException(text + "," + ex.getMessage());
			}
			// When source and target are the same entity (names compared ignoring case), the
			// source bill's own primary key is excluded so a bill does not link to itself.
			QFilter filter = filterBuilder.getQFilter();

			// 同表不能与自己去关联
			this.conditions.valueFilter =
				this.srcType.getName().equalsIgnoreCase(this.targetType.getName())
					? filter.and(
					this.targetType
						.getPrimaryKey()
						.getName(),
					"!=",
					this.srcBillObj
						.get(this.targetType
							.getPrimaryKey()
							.getName()))
					: filter;
		} else {
			String text = ResManager.loadKDString("未配置源单和目标单字段关系",
				"CustomizedRelationBillChecker_2", "data-idi-core", new Object[0]);
			throw new KDBizException(text);
		}

	}

	/**
	 * 根据源单和源单属性名字取值，空值替换为占位值
	 *
	 * @param srcBillObj  源单数据
	 * @param srcPropName 源单属性名字
	 * @return 单个值，或分录字段的值列表
	 */
	private Object getSrcPropValue(DynamicObject srcBillObj, String srcPropName) {
		// 源单值
		Object value = ExecutorHelper.getValueAndNameByName(
			srcBillObj, srcPropName, false, true)
			.getValue();

		KDDateFormatUtils.getDateTimeFormat();
		// A List value is copied item by item, which keeps its size and order, so srcEntryIndex
		// still points to the same source row.
		if (value instanceof List) {
			// from 源单分录字段(包含控件字段也在分录里面）
			List valList = (List) value;
			List<Object> newList = new ArrayList<>(valList.size());
			for (Object vObj : valList) {
				if (vObj != null) {
					if (vObj instanceof String) {
						if (StringUtils.isNotEmpty((String) vObj)) {
							newList.add(vObj);
						} else {
							// Placeholder for null or empty items; objectEquals treats null as a
							// mismatch, while this string compares like any other value.
							newList.add("NULL_NULL_NULL");
						}
					} else {
						newList.add(vObj);
					}

				} else {
					newList.add("NULL_NULL_NULL");
				}
			}
			value = newList;
		} else if (value instanceof String && StringUtils.isEmpty((String) value)) {
			// At head level only empty strings are replaced; a null head value is returned as
			// null.
			value = "NULL_NULL_NULL";
		}
		return value;
	}

	/**
	 * 查找关联单据
	 *
	 * @param targetBills   目标单
	 * @param conditions    条件
	 * @param srcEntryIndex 源单分录循环索引（一般这个时候，源单不会再有表头属性
	 * @return .
	 */
	private List<DynamicObject> findLinkObjects(DynamicObject[] targetBills, Conditions conditions, int srcEntryIndex) {

		// Every branch that returns early hands back all loaded target bills. Only head pairings
		// combined with a check type other than exists or content give an empty list, and then no
		// relation is built. Head pairings have already been applied in the query filter.
		List<DynamicObject> objects = new ArrayList<>();

		// 校验是否存在的，有多少条分录都可以。
		if (this.billConfig.getCheckType() == LinkUpBillConfig.CheckType.CheckBillExists) {
			for (DynamicObject dynamicObject : targetBills) {
				objects.add(dynamicObject);
			}
			return objects;
		}
		// 无表头关联
		if (conditions.headParams.isEmpty()) {
			Collections.addAll(objects, targetBills);
			return objects;
		}

		// 多单若有分录，为"一对一"，一对多，即多对一
		if (this.billConfig.getCheckType() == LinkUpBillConfig.CheckType.CheckBillContent) {
			for (DynamicObject dynamicObject : targetBills) {
				objects.add(dynamicObject);
			}
			return objects;
		}
		return objects;

	}

	/**
	 * 从目标单查找关联分录名字，并返回分录索引
	 *
	 * @param targetBill 目标单
	 * @param conditions 匹配条件
	 * @return .
	 */
	private List<Integer> findLinkEntries(DynamicObject targetBill, Conditions conditions, int srcEntryIndex) {
		// 源单值
		Object[] srcValues = new Object[conditions.entryParams.size()];
		// 目标单值
		Object[] targetValues = new Object[conditions.entryParams.size()];
		List<Integer> entryIndexList = new ArrayList<>();

		// Without target entry rows no index can match, so the list stays empty and the bill is
		// left out of the relation.
		DynamicObjectCollection entris = targetBill.getDynamicObjectCollection(conditions.link_entry_name);
		if (entris != null && !entris.isEmpty()) {
			int fieldIndex = 0;
			// 源单值（只要是数值都得变换一下
			for (Condition condition : conditions.entryParams) {
				Object value = condition.src_prop_value;

				// For an entry source field, take the value of the current source row; for
				// example, values [A, B] with srcEntryIndex 1 give B.
				if (condition.isEntry_src_prop_name) {
					List objs = (List) value;
					value = objs.get(srcEntryIndex);
				}
				// The target value is read once per bill; for entry target properties it is then
				// indexed per row below.
				srcValues[fieldIndex] = value;
				// 目标单值
				targetValues[fieldIndex] = ExecutorHelper.getValueAndNameByName(
					targetBill, condition.link_prop_name, false, true)
					.getValue();
				fieldIndex++;
			}

			// 和多条分录值关联校验
			Object[] entryValues = new Object[conditions.entryParams.size()];
			// Each target entry row is compared on all pairings. For example, pairings on material
			// and qty with source (M1, 5) and target rows (M1, 5) and (M2, 5) give [0].
			int link_entry_size = entris.size();
			for (int entryIndex = 0; entryIndex < link_entry_size; entryIndex++) {

				fieldIndex = 0;
				for (Condition condition : conditions.entryParams) {
					Object entryValue = targetValues[fieldIndex];
					// parseBillRelation sets this flag on every entry pairing, so the target value
					// is always picked by row index here.
					if (condition.isEntry_link_pro_name) {
						List objs = (List) entryValue;
						entryValue = objs.get(entryIndex);
					}
					entryValues[fieldIndex] = entryValue;
					fieldIndex++;
				}
				// 那条分录也符合条件
				if (objectArrayEquals(srcValues, entryValues)) {
					entryIndexList.add(entryIndex);
				}
			}
			return entryIndexList;
		}
		return entryIndexList;
	}

	/**
	 * 获取目标单需要查询的列
	 *
	 * @param conditions    条件
	 * @param decision      校验
	 * @param linkObjectType 目标单实体编码
	 * @return 查询列
	 */
	private String getSelectors(Conditions conditions, Decision decision, String linkObjectType) {
		// Builds a comma-separated column list: pairing target properties first, then target
		// properties read by rule scripts, then hover fields, and id last, with each name listed
		// once.
		StringBuilder stringBuilder = new StringBuilder();
		Set<String> propNameSet = new HashSet<>();
		for (Condition condition : conditions.headParams) {
			if (!propNameSet.contains(condition.link_prop_name)) {
				propNameSet.add(condition.link_prop_name);
				stringBuilder.append(condition.link_prop_name).append(',');
			}
		}

		for (Condition condition : conditions.entryParams) {
			if (!propNameSet.contains(condition.link_prop_name)) {
				propNameSet.add(condition.link_prop_name);
				stringBuilder.append(condition.link_prop_name).append(',');
			}
		}

		// 目标单是否与源单为同一实体
		boolean targetSelf = this.srcType.getName().equals(this.targetType.getName());
		// 目标单校验规则中的属性
		linkObjectType = targetSelf ? "targetisself_" + linkObjectType + "_billObj." : linkObjectType + "_billObj.";

		// Rule variables name target fields with a prefix. For target entity bill_b, the variable
		// bill_b_billObj.amount yields amount. When the target is the same entity as the source,
		// the targetisself_ prefix keeps the two apart.
		List<DecisionRule> ruleList = decision.getRules();
		if (ruleList != null) {
			// 目标单校验规则中的属性
			String[] billTypes = targetSelf ? new String[]{this.srcType.getName(), "targetisself_" + this.targetType.getName()}
				: new String[]{this.srcType.getName(), this.targetType.getName()};
			for (DecisionRule decisionRule : ruleList) {
				if (decisionRule.getRule() != null) {
					String script = decisionRule.getRule().getScript();
					if (StringUtils.isNotEmpty(script)) {
						Set<String> vars = ScriptFormIdHandler.extractVariables(script, billTypes);

						for (String var : vars) {
							if (var.startsWith(linkObjectType)) {
								String propName = var.substring(linkObjectType.length());
								// Set.add returns false for names already listed, which prevents
								// duplicate columns.
								if (StringUtils.isNotEmpty(propName) && propNameSet.add(propName)) {
									stringBuilder.append(propName).append(',');
								}
							}
						}
					}
				}

			}
		}
		// 前端配置，也用到目标单的属性值
		DecisionFrontEndConfig frontEndConfig = decision.getFrontEndConfig();
		if (frontEndConfig != null && frontEndConfig.getHoverFieldContents() != null) {
			for (DecisionFrontEndConfigField field : frontEndConfig.getHoverFieldContents()) {
				// Hover fields of the source bill are skipped; all others are read from the
				// target.
				if (!"srcbill".equals(field.getBillType()) && propNameSet.add(field.getPropName())) {
					stringBuilder.append(field.getPropName()).append(',');
				}
			}
		}
		// id is always appended because queryBills collects the target ids from this column.
		stringBuilder.append("id");
		return stringBuilder.toString();
	}

	/**
	 * 参数是否存在了
	 *
	 * @param batchParams /
	 * @param param       /
	 * @return 是否存在了
	 */
	private boolean paramExisted(List<Object[]> batchParams, Object[] param) {
		// Returns true when some stored array equals param element by element under objectEquals.
		// The comparison length follows each stored array, so param must be at least that long.
		for (Object[] pArr : batchParams) {
			boolean allEq = true;
			for (int i = 0; i < pArr.length; i++) {
				if (!objectEquals(pArr[i], param[i])) {
					allEq = false;
					break;
				}
			}
			if (allEq) {
				return true;
			}

		}
		return false;
	}

	/**
	 * 数组是否相同
	 *
	 * @param src    源数组
	 * @param target 目标数组
	 * @return 是否相等
	 */
	private boolean objectArrayEquals(Object[] src, Object[] target) {
		// Compares by position up to the length of src and stops at the first mismatch; an empty
		// array counts as equal.
		boolean allEq = true;
		for (int i = 0; i < src.length; i++) {
			if (!objectEquals(src[i], target[i])) {
				allEq = false;
				break;
			}
		}
		return allEq;
	}

	/**
	 * 两个对象是否相等
	 *
	 * @param src    源
	 * @param target 目标
	 * @return 是否相等
	 */
	private boolean objectEquals(Object src, Object target) {
		// Null on either side is never equal, even null against null, so empty target values never
		// match.
		if (src == null || target == null) {
			return false;
		}
		// Localized values compare by their current-language text, so a multilingual name matches
		// a plain string with the same text.
		if (src instanceof OrmLocaleValue || target instanceof OrmLocaleValue) {
			String srcStr = toString(src);
			String targetSrc = toString(target);
			return srcStr.equals(targetSrc);
		} else if (src instanceof BigDecimal || target instanceof BigDecimal) {
			// 比较值，两个数
			try {
				// If either side is a BigDecimal, both sides are converted; for example, a Long 5
				// and a BigDecimal 5.00 compare equal.
				BigDecimal srcBd = toBigDecimal(src);
				BigDecimal targetBd = toBigDecimal(target);
				// compareTo ignores scale, so 1.0 and 1.00 match. A non-numeric string on the other
				// side never matches.
				return srcBd.compareTo(targetBd) == 0;
			} catch (NumberFormatException e) {
				return false;
			}
		} else {
			// Otherwise plain equals is used, so a Long 5 and an Integer 5 do not match.
			return src.equals(target);
		}
	}

	/**
	 * 转为BigDecimal对象
	 *
	 * @param obj /
	 * @return .
	 */
	private BigDecimal toBigDecimal(Object obj) {
		// Strings are parsed directly and other objects through toString; non-numeric text throws
		// NumberFormatException, which objectEquals turns into a mismatch.
		if (obj instanceof String) {
			return new BigDecimal((String) obj);
		} else if (obj instanceof BigDecimal) {
			return (BigDecimal) obj;
		} else {
			return new BigDecimal(obj.toString());
		}
	}

	/**
	 * 基础资料，多语言
	 *
	 * @param objVal 多语言对象
	 * @return 对应当前语言的资料名字
	 */
	private String toString(Object objVal) {
		if (objVal instanceof OrmLocaleValue) {
			return ((OrmLocaleValue) objVal).getLocaleValue();
		} else if (objVal instanceof String) {
			return (String) objVal;
		} else {
			return objVal.toString();
		}
	}


	/**
	 * 获取实体的所有分录标识，包括不在分录上的多选基础资料属性
	 *
	 * @param mainType 数据实体类型
	 * @return .
	 */
	private Set<String> allEntryKey(MainEntityType mainType) {
		// Starts from every entity key of the type and drops the main entity's own name, leaving
		// its entries.
		Map<String, EntityType> entityMap = mainType.getAllEntities();
		Set<String> entrySet = new HashSet<>();
		entrySet.addAll(entityMap.keySet());
		entrySet.remove(mainType.getName());
		DataEntityPropertyCollection propertyCollection = mainType.getProperties();
		for (IDataEntityProperty prop : propertyCollection) {
			// Head-level multi-select basedata properties hold several values like an entry, so
			// their names are added. Those inside an entry are skipped, since the entry's own key
			// already covers them.
			if (prop instanceof MulBasedataProp) {
				MulBasedataProp mulBasedataProp = (MulBasedataProp) prop;
				if (mulBasedataProp.getParent() instanceof EntryType) {
					continue;
				}
				entrySet.add(prop.getName());
			}
		}
		return entrySet;
	}

}
