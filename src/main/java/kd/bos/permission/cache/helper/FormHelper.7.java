/*
 * Reads permission-related entity data through the ORM query service or direct SQL and reshapes it
 * into maps for permission checks. One group of methods maps entity numbers to the permission
 * items bound to them through the function-permission table. Another group queries design-time and
 * runtime entity lists with optional filters. The CheckDimObjParam builders turn records into
 * objects carrying id, number, main organization and assistant organization. The primary-key
 * builder queries those fields and hands the rows to getDynCheckDimObjParamMapByDoc, then fills
 * gaps with id-only defaults.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

public class FormHelper{

	private static final Log log = LogFactory.getLog(FormHelper.class);

	/**
	 * 实体编码对应的(关联权限 集) Map
	 * @param entNumSet 实体编码 Set
	 * @return key: 实体编码, value: 对应的关联权限 集
	 */
	public static Map<String, Set<String>> getEntPermItemIdSetMap(Set<String> entNumSet) {
		// With a null or empty entNumSet no filter is added, so every row of perm_functionperm is
		// read.
		List<QFilter> qfilterList = new ArrayList<>(10);
		if(null != entNumSet && !entNumSet.isEmpty()) {
			qfilterList.add(new QFilter("entitytype","in",entNumSet));
		}
		try(DataSet ds = QueryServiceHelper.queryDataSet("FormHelper.getEntPermItemIdSetMap", "perm_functionperm", "entitytype, permitem", qfilterList.toArray(new QFilter[qfilterList.size()]),"")){
			Map<String, Set<String>> result = new HashMap<>(8);
			while(ds.hasNext()){
				Row row = ds.next();
				// Duplicate permitem values for one entity collapse in the set; a null entitytype
				// becomes an ordinary null key in the HashMap.
				result.computeIfAbsent(row.getString("entitytype"), k-> new HashSet<>(8)).add(row.getString("permitem"));
			}
			return result;
		}
	}

	/**
	 * 获取所有的(实体编码和绑定的权限项 List) 的Map
	 * @return Map<实体标识, List 权限项>
	 */
	@SdkInternal
	public static Map<String, List<String>> getEntBindPermItemListMap(){
		// A null set leaves out the entity filter in the private method, so the map covers every
		// entity that has a bound permission item.
		return getEntBindPermItemListMapPri(null);
	}

	/**
	 * 实体编码和绑定的权限 List 的Map
	 * @param entNumSet 实体编码集
	 * @return key: 实体编码,
	 *         value: 对应的绑定的 权限集 List 的Map
	 *         异常、无数据 返回 0 size 的Map
	 */
	@SdkInternal
	private static Map<String, List<String>> getEntBindPermItemListMapPri(Set<String> entNumSet) {
		long start = System.currentTimeMillis();
		// The map is replaced only after the whole DataSet has been read, so any exception leaves
		// it empty and the caller gets an empty map rather than a partial one.
		Map<String, List<String>> map = new HashMap<>(8);
		try {
			List<Object> paramList = new ArrayList<>(6);
			StringBuilder sql = new StringBuilder();
			sql.append("select a.fentitytypeid, b.fid ");
			sql.append(" from t_perm_functionperm a ");
			sql.append(" inner join t_perm_permitem b ON b.fid = a.fpermitemid ");

			if(null != entNumSet && !entNumSet.isEmpty()) {
				// wrapInParam receives a copy of the set and adds the bind values to paramList, so
				// the placeholders and the parameter array stay in step.
				String inStr = SqlUtil.wrapInParam(entNumSet.stream().map(x->x).collect(Collectors.toSet()), paramList);
				if(StringUtils.isNotEmpty(inStr)){
					// The clause goes after the ON condition of the inner join, so only rows for
					// the listed entities survive the join.
					sql.append(" and a.fentitytypeid in (").append(inStr).append(") ");
				}
			}

			try (DataSet ds = DB.queryDataSet("FormHelper.getEntBindPermItemListMapPri",DBRoute.basedata, sql.toString(), paramList.toArray(new Object[paramList.size()]))) {
				Map<String, Set<String>> innerMap = new HashMap<>(8);
				while(ds.hasNext()) {
					Row row = ds.next();
					String entityNum = row.getString("fentitytypeid");
					String permItemId = row.getString("fid");
					// Rows with a blank entity number or blank item id are dropped rather than
					// stored under an empty key.
					if(StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(permItemId)){
						continue;
					}
					innerMap.computeIfAbsent(entityNum, k->new HashSet<>(8)).add(permItemId);
				}
				// The Set stage removes duplicate item ids before each entry becomes a List, so
				// every list holds distinct ids in no fixed order.
				map = innerMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> new ArrayList<>(entry.getValue())));
			}
		} catch(Exception e) {
			log.warn("FormHelper_getEntBindPermItemListMapPri_ds error", e);
		}
		log.debug("\n{}-耗时，{}ms","getEntBindPermItemListMapPri",System.currentTimeMillis()-start);
		return map;
	}

	/**
	 * 查询开发态实体信息DataSet
	 * @param searchText which name or number matches this value
	 * @param isShowNum is show number，if false, only eval name, if true eval matches number and number like text
	 * @param canSearchByName 是否可以根据名称搜索
	 * @param isTemplate 是否模板
	 * @param modelTypeSet modelType with in this set
	 * @param modelTypeNotInSet modelType not in this set
	 * @param fType fType
	 * @param entNumSet  entNum with in this set
	 * @return 开发态实体信息DataSet
	 */
	public static DataSet getEntDsOfDesign(String searchText, boolean isShowNum, boolean canSearchByName, String isTemplate, Set<String> modelTypeSet, Set<String> modelTypeNotInSet, String fType, Set<String> entNumSet){
		List<QFilter> qFilterList = new ArrayList<>(10);
		if(StringUtils.isNotEmpty(searchText)){
			QFilter qfilter = null;
			// When both canSearchByName and isShowNum are true, name and number are ORed into one
			// filter, so a match on either field qualifies.
			if(canSearchByName){
				qfilter = new QFilter("name","like","%"+searchText+"%");
			}
			if(isShowNum) {
				if(null == qfilter) {
					qfilter =  new QFilter("number","like","%"+searchText+"%");
				}else {
					qfilter.or(new QFilter("number","like","%"+searchText+"%"));
				}
			}
			qFilterList.add(qfilter);
		}

		if(StringUtils.isNotEmpty(isTemplate)){
			qFilterList.add(new QFilter("istemplate", "=", isTemplate));
		}

		if(null != modelTypeSet && !modelTypeSet.isEmpty()){
			qFilterList.add(new QFilter("modeltype", "in", modelTypeSet));
		}
		if(null != modelTypeNotInSet && !modelTypeNotInSet.isEmpty()){
			qFilterList.add(new QFilter("modeltype", "not in", modelTypeNotInSet));
		}

		if(StringUtils.isNotEmpty(fType)){
			qFilterList.add(new QFilter("type", "=", fType));
		}

		if(null != entNumSet && !entNumSet.isEmpty()){
			qFilterList.add(new QFilter("number", "in", entNumSet));
		}

		// The DataSet is returned open and the caller must close it; the aliases designEntId,
		// designEntNum and designEntName are the column names readers must use.
		return QueryServiceHelper.queryDataSet("FormHelper.getEntDsOfDesign", "bos_devpn_entitymeta", "id as designEntId, number as designEntNum, name as designEntName", qFilterList.toArray(new QFilter[qFilterList.size()]), "");
	}

	/**
	 * 查询运行时实体信息DataSet
	 * @param searchText which name or number matches this value
	 * @param isShowNum is show number，if false, only eval name, if true eval matches number and number like text
	 * @return ds
	 */
	public static DataSet getEntDsOfRuntime(String searchText, boolean isShowNum){
		List<QFilter> qFilterList = new ArrayList<>(10);
		if(StringUtils.isNotEmpty(searchText)){
			// Name is always searched here, and number is ORed in only when isShowNum is true.
			QFilter qfilter =  new QFilter("name","like","%"+searchText+"%");
			if(isShowNum) {
				qfilter.or(new QFilter("number","like","%"+searchText+"%"));
			}
			qFilterList.add(qfilter);
		}
		return QueryServiceHelper.queryDataSet("FormHelper.getEntRuntimeDs", "bos_entityobject", "id as runtimeEntId, number as runtimeEntNum, name as runtimeEntName", qFilterList.toArray(new QFilter[qFilterList.size()]), "");
	}

	/**
	 * 查询运行时实体信息Map
	 * @param ds ds
	 * @param isShowNum isShowNum
	 * @param searchText which name or number matches this value
	 * @return key: runtime id, value: runtime name
	 */
	public static Map<String, String> getEntNumNameMapOfRuntime(String searchText, boolean isShowNum, DataSet ds) {
		try{
			// A caller-supplied DataSet is used as is, and searchText and isShowNum are ignored;
			// they matter only when a new query is made.
			if(null == ds){
				ds = getEntDsOfRuntime(searchText, isShowNum);
			}
			Map<String, String> result = new HashMap<>(8);
			while(ds.hasNext()){
				Row row = ds.next();
				// Keys are runtimeEntId values and values are runtimeEntName; a later row with the
				// same id overwrites the earlier one.
				result.put(row.getString("runtimeEntId"), row.getString("runtimeEntName"));
			}
			return result;
		}finally{
			// The DataSet is closed in every case, including one passed in by the caller, so it
			// must not be read again after this call.
			PermCommonUtil.closeDataSet(ds);
		}
	}

	/**
	 * 获取主键Id 对应的 维度组织实体对象map，根据实体标识+Id集合 获取该实体相应的 主组织字段 和 辅助组织字段 的数据包。<br/>
	 * 组织字段未分配、无数据，返回 未设置组织的实体对象。
	 * @param entNum 实体标识
	 * @param pkIdSet 主键Id set
	 * @return 主键Id 对应的 维度组织实体对象map
	 */
	public static Map<Object, CheckDimObjParam> getPkCheckDimObjParamMap(String entNum, Set<Object> pkIdSet) {
		try {
			if (StringUtils.isEmpty(entNum) || null == pkIdSet || pkIdSet.isEmpty()) {
				return new HashMap<Object, CheckDimObjParam>(0);
			}
			// Entities with no bound function permission need no dimension check, so an empty map
			// is returned and no query is run.
			boolean hasBindingFunctionPerm = PermCommonUtil.hasBindingFunctionPerm(entNum);
			if (!hasBindingFunctionPerm) {
				return new HashMap<Object, CheckDimObjParam>(0);
			}

			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entNum);
			// Argument "1" asks for the main dimension field key and "2" for the assistant one;
			// either may come back empty.
			String dimFldKey = PermCommonUtil.getCheckPermDimObjFieldKey(mainEntityType, "1");
			String dimAssitFldKey = PermCommonUtil.getCheckPermDimObjFieldKey(mainEntityType, "2");
			StringBuilder selectFields = new StringBuilder();
			selectFields.append("id");
			if (StringUtils.isNotEmpty(dimFldKey)) {
				DynamicProperty dimFldProp = mainEntityType.getProperty(dimFldKey);
				String dimFldAlias = dimFldProp.getAlias();
				// If the main dimension field has no alias, the whole lookup is abandoned and an
				// empty map is returned.
				if (!StringUtils.isNotEmpty(dimFldAlias)) {
					return new HashMap<Object, CheckDimObjParam>(0);
				}
				selectFields.append(',').append(dimFldKey);
			}
			// The assistant field is skipped when it matches the main field, so the same column is
			// never selected twice.
			if (StringUtils.isNotEmpty(dimAssitFldKey) && !dimAssitFldKey.equals(dimFldKey)) {
				DynamicProperty dimAssitFldProp = mainEntityType.getProperty(dimAssitFldKey);
				String dimAssitFldAlias = dimAssitFldProp.getAlias();
				if (StringUtils.isNotEmpty(dimAssitFldAlias)) {
					selectFields.append(',').append(dimAssitFldKey);
				} else {
					// Clearing the key makes getDynCheckDimObjParamMapByDoc skip the assistant
					// organization for every row.
					dimAssitFldKey = "";
				}
			}

			// The number column is added only when it has an alias: the number property for
			// basedata and the bill-number field for bills.
			if (mainEntityType instanceof BasedataEntityType) {
				BasedataEntityType bet = (BasedataEntityType) mainEntityType;
				String numberProperty = null == bet ? "" : bet.getNumberProperty();
				if(StringUtils.isNotEmpty(numberProperty)){
					DynamicProperty numberProp = bet.getProperty(numberProperty);
					String numPropAlias = numberProp.getAlias();
					if (StringUtils.isNotEmpty(numPropAlias)) {
						selectFields.append(',').append(numberProperty);
					}
				}
			} else if (mainEntityType instanceof BillEntityType) {
				BillEntityType bet = (BillEntityType) mainEntityType;
				String billNo = null == bet ? "" : bet.getBillNo();
				if(StringUtils.isNotEmpty(billNo)){
					DynamicProperty billNoProp = bet.getProperty(billNo);
					String billNoAlias = billNoProp.getAlias();
					if (StringUtils.isNotEmpty(billNoAlias)) {
						selectFields.append(',').append(billNo);
					}
				}
			}

			QFilter[] filters = new QFilter[1];
			// A single id gets an equality filter; more than one uses "in" with the ids as an
			// array.
			if (pkIdSet.size() == 1) {
				filters[0] = new QFilter("id", "=", pkIdSet.iterator().next());
			} else {
				filters[0] = new QFilter("id", "in", pkIdSet.toArray());
			}
			DynamicObjectCollection doc = QueryServiceHelper.query("FormHelper.getPkCheckDimObjParamMap", entNum, selectFields.toString(), filters, "");
			// Each CheckDimObjParam id is the query row's id as a string, or the row index when
			// that id is empty or zero.
			Map<DynamicObject, CheckDimObjParam> dynCheckDimObjParamMap = getDynCheckDimObjParamMapByDoc(mainEntityType, dimFldKey, dimAssitFldKey, doc);

			// 因对应单据不存在等原因，dynCheckDimObjParamMap 中可能没有 pkIdSet 中的id对应的数据。
			Map<Object,CheckDimObjParam> resultMap = new HashMap<>(8);

			// 先为每个主键填充默认对象
			for (Object pkId : pkIdSet) {
				// Ids with no matching query row, such as deleted records, still get an entry that
				// holds only the id.
				CheckDimObjParam checkDimObjParam = new CheckDimObjParam();
				checkDimObjParam.setId(pkId);
				resultMap.put(pkId, checkDimObjParam);
			}

			// 用查询结果覆盖默认对象
			if(null != dynCheckDimObjParamMap && !dynCheckDimObjParamMap.isEmpty()) {
				for (Map.Entry<DynamicObject, CheckDimObjParam> dynCheckDimObjParam : dynCheckDimObjParamMap.entrySet()) {
					DynamicObject key = dynCheckDimObjParam.getKey();
					if(null == key){
						continue;
					}
					// The row's "id" value is the key, so a found record replaces its default only
					// when that value equals the pkIdSet element.
					resultMap.put(key.get("id"), dynCheckDimObjParam.getValue());
				}
			}
			return resultMap;
		} catch (Exception e) {
			log.warn("FormHelper.getPkCheckDimObjParamMap error.", e);
			// The exception is logged and rethrown unchanged, so callers still see the failure.
			throw e;
		}
	}

	/**
	 * Returns -1L as the "no value" marker when the key is empty, the value is null, or the value
	 * is neither a DynamicObject nor a Long.
	 */
	private static Long getDimFldValueOrAssistFldValue(DynamicObject dyn, String dimFldKey) {
		if(StringUtils.isEmpty(dimFldKey)) {
			return -1L;
		}
		Object dimAssistFldObj = dyn.get(dimFldKey);
		if (dimAssistFldObj instanceof DynamicObject) {
			DynamicObject dimAssistFldDObj = (DynamicObject) dimAssistFldObj;
			// A referenced object's primary key is parsed as a long; for example, a referenced
			// organization with pk 100 gives 100L.
			return null == dimAssistFldDObj ? -1L : Long.parseLong(dimAssistFldDObj.getPkValue().toString());
		} else if (dimAssistFldObj instanceof Long) {
			return (Long) dimAssistFldObj;
		} else if(null == dimAssistFldObj){
			return -1L;
		}
		// Values of any other type are logged at debug level and treated as missing.
		log.debug("FormHelper.getDimFldValueOrAssistFldValue, FldValue_not_expect");
		return -1L;
	}

	/**
	 * 获取单据DynamicObj 对应的 维度组织实体对象map，根据单据DynamicObj 获取该实体相应的 主组织字段 和 辅助组织字段 的数据。<br/>
	 * 组织字段未分配、无数据，不设置对应组织。
	 * @param dynArr 单据DynamicObj集合，single entity
	 * @return key 单据DynamicObj, value 维度组织实体对象
	 */
	public static Map<DynamicObject, CheckDimObjParam> getDynCheckDimObjParamMap(DynamicObject[] dynArr) {
		try {
			// Objects.equals boxes the length; a zero-length array gives an empty map.
			if(null == dynArr || Objects.equals(dynArr.length, 0)){
				return new HashMap<DynamicObject, CheckDimObjParam>(0);
			}

			// single entity check
			Set<String> collect = Arrays.stream(dynArr).map(dd -> dd.getDataEntityType().getName()).collect(Collectors.toSet());
			// 无实体元数据
			if(null == collect || collect.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("数据包未绑定实体元数据。","FormHelper_2", "bos-permission-cache", new Object[0]));
			}

			if(collect.size() > 1) {
				throw new KDBizException(ResManager.loadKDString("只支持查询同一实体。","FormHelper_3", "bos-permission-cache", new Object[0]));
			}
			Optional<String> first = collect.stream().findFirst();
			String entNum = first.get();

			// 若实体未绑定权限项，则该实体所有单据无需进行判断是否在维度权限中，直接返回
			boolean hasBindingFunctionPerm = PermCommonUtil.hasBindingFunctionPerm(entNum);
			if(!hasBindingFunctionPerm){
				return new HashMap<DynamicObject, CheckDimObjParam>(0);
			}

			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entNum);
			//主组织；还有辅助组织，可能有，也可能没有；
			String dimFldKey = PermCommonUtil.getCheckPermOrg(mainEntityType, "1");
			String dimAssitFldKey = PermCommonUtil.getCheckPermOrg(mainEntityType, "2");
			// Keys are the DynamicObject instances themselves, so lookups depend on how
			// DynamicObject defines equality.
			Map<DynamicObject, CheckDimObjParam> resultMap = new HashMap<>(dynArr.length);
			CheckDimObjParam dimObjParam = null;
			for(int i = 0; i < dynArr.length; i++) {
				DynamicObject dyn = dynArr[i];
				// Null array elements are skipped, but the loop index still counts them when used
				// as a fallback id.
				if(null == dyn) {
					continue;
				}
				Object billPkId = dyn.getPkValue();
				String strBillPkId = "";
				// 主键为空时以下标作为标识
				if (null == billPkId || "".equals(billPkId) || billPkId.equals(0L)) {
					strBillPkId = String.valueOf(i);
				} else {
					strBillPkId = billPkId.toString();
				}
				dimObjParam = new CheckDimObjParam();
				dimObjParam.setId(strBillPkId);
				if (mainEntityType instanceof BasedataEntityType) {
					BasedataEntityType bet = (BasedataEntityType) mainEntityType;
					// The number is set only when the record actually carries the number property,
					// so partially loaded records leave it unset.
					if(null != bet && dyn.containsProperty(bet.getNumberProperty())){
						dimObjParam.setNumber(dyn.getString(bet.getNumberProperty()));
					}
				} else if (mainEntityType instanceof BillEntityType) {
					BillEntityType bet = (BillEntityType) mainEntityType;
					if(null != bet && dyn.containsProperty(bet.getBillNo())){
						dimObjParam.setNumber(dyn.getString(bet.getBillNo()));
					}
				}

				//主组织
				Long dimFldValue = getDimFldValueOrAssistFldValue(dyn, dimFldKey);
				// -1L from the helper means no organization, so the dimension org stays unset
				// instead of being stored as -1.
				if(!Objects.equals(-1L, dimFldValue)){
					dimObjParam.setDimensionOrg(dimFldValue);
				}
				//辅助组织
				Long dimAssistFldValue = getDimFldValueOrAssistFldValue(dyn, dimAssitFldKey);
				if(!Objects.equals(-1L, dimAssistFldValue)){
					dimObjParam.setAssistDimensionOrg(dimAssistFldValue);
				}
				resultMap.put(dyn, dimObjParam);
			}
			return resultMap;
		}catch (Exception e){
			log.warn("FormHelper.getDynCheckDimObjParamMap error.", e);
			throw e;
		}
	}

	/**
	 * 获取查询结果行 对应的 维度组织实体对象map，根据metadata获取该实体相应的 主组织字段 和 辅助组织字段 的数据。<br/>
	 * 组织字段未分配、无数据，不设置对应组织。<br/>
	 * @param mainEntityType 单据实体元数据
	 * @param dimFldKey 主组织字段
	 * @param dimAssitFldKey 辅助组织字段（可能没有）
	 * @param doc 单据Id 查询对应的 维度组织 执行结果集。
	 * @return key 查询结果行, value 维度组织实体对象
	 */
	private static Map<DynamicObject, CheckDimObjParam> getDynCheckDimObjParamMapByDoc(MainEntityType mainEntityType, String dimFldKey, String dimAssitFldKey, DynamicObjectCollection doc) {
		try {
			// A null or empty collection, or missing metadata, gives an empty map before any
			// permission lookup is made.
			if(null == doc || doc.isEmpty() || null == mainEntityType){
				return new HashMap<DynamicObject, CheckDimObjParam>(0);
			}

			// 若实体未绑定权限项，则该实体所有单据无需进行判断是否在维度权限中，直接返回
			boolean hasBindingFunctionPerm = PermCommonUtil.hasBindingFunctionPerm(mainEntityType.getName());
			if(!hasBindingFunctionPerm){
				return new HashMap<DynamicObject, CheckDimObjParam>(0);
			}

			Map<DynamicObject, CheckDimObjParam> resultMap = new HashMap<>(doc.size());
			CheckDimObjParam dimObjParam = null;
			for(int i = 0; i < doc.size(); i++) {
				DynamicObject dyn = doc.get(i);
				if(null == dyn) {
					continue;
				}
				// Reads "id" from the query row, which the primary-key builder always selects as
				// its first field.
				Object billPkId = dyn.get("id");
				String strBillPkId = "";
				// 主键为空时以下标作为标识
				if (null == billPkId || "".equals(billPkId) || billPkId.equals(0L)) {
					strBillPkId = String.valueOf(i);
				} else {
					strBillPkId = billPkId.toString();
				}
				dimObjParam = new CheckDimObjParam();
				dimObjParam.setId(strBillPkId);
				if (mainEntityType instanceof BasedataEntityType) {
					BasedataEntityType bet = (BasedataEntityType) mainEntityType;
					if(null != bet && dyn.containsProperty(bet.getNumberProperty())){
						dimObjParam.setNumber(dyn.getString(bet.getNumberProperty()));
					}
				} else if (mainEntityType instanceof BillEntityType) {
					BillEntityType bet = (BillEntityType) mainEntityType;
					if(null != bet && dyn.containsProperty(bet.getBillNo())){
						dimObjParam.setNumber(dyn.getString(bet.getBillNo()));
					}
				}

				//主组织
				if(StringUtils.isNotEmpty(dimFldKey)){
					// Only Long values count here; any other type leaves the main organization
					// unset, unlike the helper, which also accepts a DynamicObject.
					Long dimFldValue = null != dyn.get(dimFldKey) && dyn.get(dimFldKey) instanceof Long ? dyn.getLong(dimFldKey) : -1L;
					if(!Objects.equals(-1L, dimFldValue)){
						dimObjParam.setDimensionOrg(dimFldValue);
					}
				}
				//辅助组织
				if(StringUtils.isNotEmpty(dimAssitFldKey)){
					// The assistant organization follows the same Long-only rule; the primary-key
					// builder empties the key when the field has no alias, which skips this step.
					Long dimAssistFldValue = null != dyn.get(dimAssitFldKey) && dyn.get(dimAssitFldKey) instanceof Long ? dyn.getLong(dimAssitFldKey) : -1L;
					if(!Objects.equals(-1L, dimAssistFldValue)){
						dimObjParam.setAssistDimensionOrg(dimAssistFldValue);
					}
				}
				// Each query row is its own key, so the caller re-keys the result by the row's
				// "id" value.
				resultMap.put(dyn, dimObjParam);
			}
			return resultMap;
		}catch (Exception e){
			log.warn("FormHelper.getDynCheckDimObjParamMapByDoc error.", e);
			throw e;
		}
	}
}
