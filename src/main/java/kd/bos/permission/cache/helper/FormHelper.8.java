/*
 * Reads form and entity design rows from the metadata database, plus the entity metadata cache,
 * and turns them into lookup maps between numbers, ids, names, apps and extension chains.
 * Extensions are linked to their originals through the master id column, and where a chain has
 * several levels the inheritance path decides which member is the deepest. Most methods run one
 * query and fold its rows into a map. getEntNum2ExtEntNumSetMap and getOriAndExtEntNumSet chain
 * several lookups. getValueMapItemMap and getMainEntityType keep their results in ThreadCache,
 * under keys that include the account id, so repeated calls in one thread reuse one result.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

// Lookups of form and entity names, ids and numbers, including the inheritance relations
// between original and extended forms and entities.
public class FormHelper {

	/**
	 * Metadata lookup failures are written here and not rethrown, so callers get false, null or a
	 * partial map instead of an exception.
	 */
	private static final Log log = LogFactory.getLog(FormHelper.class);


	/**
	 * 获取所有运行时表单的名称，扩展表单使用扩展后的名称
	 *
	 * @param needIdKey 是否以表单id为key
	 * @return 表单编号(或id)和[名称, id]的映射关系
	 */
	public static Map<String/* number or id */, String[]/* name, id */> getAllRuntimeFormName(boolean needIdKey) {

		// The left join keeps forms that have no name row for the current locale, leaving fname
		// null. Only enabled, non-template forms are read.
		StringBuilder sbSql = new StringBuilder();
		sbSql.append("select t1.fid, t1.fnumber, t1.fmasterid, t1.finheritpath, t1.ftype, t2.fname from t_meta_formdesign t1")
				.append( " left join t_meta_formdesign_l t2 on (t1.fid = t2.fid and t2.flocaleid = ?)")
				.append(" where fenabled  = '1' and t1.FISTEMPLATE = '0' ");

		// Maps every queried form id, original or extension, to its number. Later it resolves an
		// extension's master id to the original's number, and it drives the id-keyed result.
		Map<String/* id */, String/* number */> formIdNumMap = new HashMap<>(8);

		// The language enum's name is bound as the flocaleid parameter, so names come back in the
		// request's language.
		final String langName = RequestContext.get().getLang().name();
		// 根据编号分组
		Map<String/* number */, String[]/* id, masterId, inheritpath, type, name */> queryMap = DB.query(DBRoute.meta,
				sbSql.toString(), new Object[] { langName }, new ResultSetHandler<Map<String, String[]>>() {

					@Override
					public Map<String, String[]> handle(ResultSet rs) throws Exception {
						// Rows are keyed by number, so when two rows share a number the later one
						// overwrites the earlier.
						Map<String/* number */, String[]/* id, masterId, inheritpath, type, name */> tempMap = new HashMap<>(2000);
						while (rs.next()) {
							String id = rs.getString("fid");
							String number = rs.getString("fnumber");
							String masterid = rs.getString("fmasterid");
							String inheritpath = rs.getString("finheritpath");
							String type = rs.getString("ftype");
							String name = rs.getString("fname");

							tempMap.put(number, new String[] { id, masterid, inheritpath, type, name });

							formIdNumMap.put(id, number);
						}
						return tempMap;

					}
				});

		// finalMap holds the result keyed by original number. tempFinalMap keeps each original's
		// name and inheritance path so extensions can be matched against it below.
		Map<String/* number */, String[]/* name, id */> finalMap = new HashMap<>(8);
		Map<String/* number */, String[]/* name, inheritpath */> tempFinalMap = new HashMap<>(8);

		// 筛选原始单据，扩展表单按原始表单id分组
		Map<String/* masterId */, List<String[]>/* inheritpath, name */> extMap =
				new HashMap<>(8);

		for (Map.Entry<String/* number */, String[]/* id, masterId, inheritpath, type, name */> entry : queryMap
				.entrySet()) {

			String formNum = entry.getKey();
			String[] value = entry.getValue();

			String id = value[0];
			String masterid = value[1];
			String inheritpath = value[2];
			String type = value[3];
			String name = value[4];

			formIdNumMap.put(id, formNum);

			// 0 为原始表单
			if ("0".equals(type)) {
				// An original with no localized name is shown under its number.
				if (StringUtils.isEmpty(name)) {
					name = formNum;
				}

				finalMap.put(formNum, new String[] { name, id });
				tempFinalMap.put(formNum, new String[] { name, inheritpath });
			} else {
				// Every row whose type is not "0" is grouped under its master id. Its name may
				// still be null here.
				extMap.computeIfAbsent(masterid, k -> new ArrayList<>(8)).add(new String[] { inheritpath, name });
			}
		}

		// 沿继承路径用扩展表单的名称替换原始表单的名称
		for (Map.Entry<String, List<String[]>> entry : extMap.entrySet()) {
			String masterid = entry.getKey();
			List<String[]> extInfo = entry.getValue();

			// The master id is the original's form id. If that original was not read (for example
			// it is disabled or a template), the whole extension group is skipped.
			String formNum = formIdNumMap.get(masterid);
			if (StringUtils.isEmpty(formNum)) {
				continue;
			}

			String[] nameInfoArr = tempFinalMap.get(formNum);
			if (nameInfoArr == null || nameInfoArr.length == 0) {
				continue;
			}

			String tempName = nameInfoArr[0];
			if (StringUtils.isEmpty(tempName)) {
				continue;
			}

			String tempInheritPath = nameInfoArr[1];

			// An extension is taken only when its path starts with the path chosen so far, so the
			// choice moves down one chain. Example: original "A", extensions "A.B" and "A.B.C"
			// resolve to the "A.B.C" name in either order. With sibling branches such as "A.B" and
			// "A.X", the first one met wins, and that follows queryMap's iteration order.
			for (String[] extArr : extInfo) {
				if (extArr == null || extArr.length == 0) {
					continue;
				}

				String inheritPath = extArr[0];
				String name = extArr[1];

				if (inheritPath.startsWith(tempInheritPath)) {
					tempInheritPath = inheritPath;
					tempName = name;
				}
			}

			// The id stored is the master id, the original form's id, not the id of the extension
			// whose name was chosen.
			finalMap.put(formNum, new String[] { tempName, masterid });
		}

		// Re-keys by form id. Only ids whose number is a key of finalMap survive, and finalMap
		// holds only original numbers. An extension's own id is therefore dropped unless its
		// number equals an original's. The second element becomes the key's own id.
		if (needIdKey) {
			Map<String/* id */, String[]/* name, id */> newFinalMap = new HashMap<>(8);
			for (Map.Entry<String/* id */, String/* number */> entry : formIdNumMap.entrySet()) {

				String formId = entry.getKey();
				String formNum = entry.getValue();
				if (StringUtils.isEmpty(formNum)) {
					continue;
				}

				String[] arrFormInfo = finalMap.get(formNum);
				if (arrFormInfo == null || arrFormInfo.length == 0 || arrFormInfo.length < 2) {
					continue;
				}

				String formName = arrFormInfo[0];
				if (StringUtils.isEmpty(formName)) {
					continue;
				}

				newFinalMap.put(formId, new String[] { formName, formId });
			}

			finalMap = newFinalMap;
		}

		return finalMap;
	}

	/**
	 *  根据实体编码获取id映射
	 *
	 * @return 实体编码和id的映射关系
	 */
	public static Map<String, String> getEntIdByEntNum(List<String> entNumList) {
		// Empty or null input returns an empty mutable map without querying.
		if (entNumList == null || entNumList.isEmpty()) {
			return new HashMap<String, String>(1);
		}
		SqlBuilder builder = new SqlBuilder();

		String selectPart = "SELECT FID, FNUMBER FROM T_META_ENTITYDESIGN";
		// Only design rows whose number is one of the given numbers are read.
		builder.append(selectPart).append(" where ").appendIn("FNUMBER",
				entNumList.toArray(new String[entNumList.size()]));

		Map<String, String> map = DB.query(DBRoute.meta, builder, rs -> {

			Map<String, String> mapping = new HashMap<String, String>(10);
			while (rs.next()) {
				String fid = rs.getString("FID");
				String fnumber = rs.getString("FNUMBER");

				// If a number occurs on several rows, the last row's id is kept.
				mapping.put(fnumber, fid);

			}
			return mapping;
		});
		return map;
	}

	/**
	 * 获取所有需权限校验对象(实体或单据)的编号和名称映射
	 * @return 编号和名称的映射关系
	 */
	public static Map<String, String> getAllCheckPermObjNumAndNameMap() {
		// The switch decides whether permission objects are forms or entities. Both branches
		// return a name map in the request's current language.
		boolean hasEnabledLayoutCheckPerm = PermCommonUtil.hasEnabledLayoutCheckPerm();
		if (hasEnabledLayoutCheckPerm) {
			return FormHelper.getAllFormNameMap(RequestContext.get().getLang().name());
		} else {
			return FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
		}
	}


	/**
	 * 获取有物理tab的模型类型集合
	 * @return 模型类型集合
	 */
	public static Set<String> getHasPhysicTabModelTypeSet() {
		// 基础单据模型类型 BillFormModel、基础资料模型类型 BaseFormModel、操作日志单据模型类型 LogBillFormModel、知识库模型类型 KMModel
		return ListUtil.newHashSet("BillFormModel", "BaseFormModel", "LogBillFormModel", "KMModel");
	}


	/**
	 * 获取有物理tab的模型类型 字符串
	 * @return 以逗号分隔、带单引号的模型类型字符串
	 */
	public static String getHasPhysicTabModelTypeStr() {
		// Produces each model type wrapped in single quotes and joined by commas, for example
		// 'BillFormModel','KMModel'. The order follows the set's iteration.
		Set<String> hasPhysicTabModelTypeSet = FormHelper.getHasPhysicTabModelTypeSet();
		if (null == hasPhysicTabModelTypeSet || hasPhysicTabModelTypeSet.isEmpty()) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (String one : hasPhysicTabModelTypeSet) {
			sb.append("'").append(one).append("'").append(",");
		}

		if (sb.length() > 0) {
			// Drops the trailing comma left by the loop.
			sb.setLength(sb.length() - 1);
		}

		return sb.toString();
	}

	/**
	 *  获取所有原始单据编码与最终扩展单据编号的映射map
	 * @return 原始单据编码与最终扩展单据编号的映射关系
	 */
	public static Map<String/*no_ext_no*/, String/*last_ext_no*/> getAllOrgnlFormNumAndFinalExtFormNumMap() {
		// Filled inside the result handler. DB.query's own return value is ignored.
		Map<String, String> resultMap = new HashMap<>(2000);

		// 按继承路径排序，保证原始表单先于其扩展表单读取
		String sql = "select fid, fnumber, ftype, fmasterid from t_meta_formdesign where fistemplate = '0' order by finheritpath asc ";

		DB.query(DBRoute.meta, sql, null, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				Map<String/*fid*/, String/*fnumber*/> formIdAndFormNumMap = new HashMap<>(2000);
				Map<String/*no_ext_no*/, LinkedList<String>> mapFromDBData = new HashMap<>(2000);

				while (rs.next()) {
					String fid = rs.getString("fid");
					String fnumber = rs.getString("fnumber");
					String ftype = rs.getString("ftype");
					String fmasterid = rs.getString("fmasterid");

					formIdAndFormNumMap.put(fid, fnumber);

					// A type "0" row starts its own chain with itself. A type "2" row is pushed
					// onto its original's chain. Other types are ignored. push adds at the head,
					// so the last row pushed is popped first.
					if ("0".equals(ftype)) {
						mapFromDBData.computeIfAbsent(fnumber, k -> new LinkedList<>()).push(fnumber);
					} else if ("2".equals(ftype)) {
						// The master's number is found only if the original row came earlier in
						// the result. An extension whose master is not among the rows read is
						// dropped.
						String formNum = formIdAndFormNumMap.get(fmasterid);
						if (StringUtils.isNotEmpty(formNum)) {
							mapFromDBData.computeIfAbsent(formNum, k -> new LinkedList<>()).push(fnumber);
						}
					}
				}

				if (!mapFromDBData.isEmpty()) {
					for (Map.Entry<String/*no_ext_no*/, LinkedList<String>> entry : mapFromDBData.entrySet()) {
						String formNum = entry.getKey();
						if (StringUtils.isEmpty(formNum)) {
							continue;
						}

						LinkedList<String> inheritChain = entry.getValue();
						if (inheritChain == null || inheritChain.isEmpty()) {
							// 至少这样不会 抛异常，这个if 不会进
							continue;
						}

						// 最后压入的即最终扩展单据
						String finalExtFormNum = inheritChain.pop();
						// Example: original F at path "p", extensions E1 at "p.x" and E2 at
						// "p.x.y" push F, E1, E2, so pop returns E2. An original with no extension
						// maps to itself.
						resultMap.put(formNum, finalExtFormNum);
					}
				}

				return null;
			}
		});

		return resultMap;
	}

	/**
	 * 判断实体元数据是否存在
	 * @param entityNum 实体编号
	 * @return boolean
	 */
	public static boolean checkEntityMetaExist(String entityNum) {
		if (StringUtils.isEmpty(entityNum)) {
			return false;
		}

		// Existence is judged only by whether the cache lookup throws. Any exception counts as
		// absent and is logged at error level.
		try {
			EntityMetadataCache.getDataEntityType(entityNum);
		} catch (Exception e) {
			log.error(e);
			return false;
		}

		return true;
	}

	/**
	 * 根据 类名、名称 对价值集 ValueMapItem 映射map
	 *
	 * @param keySet 类名集合，为空时不过滤
	 * @return 类名和 ValueMapItem 的映射关系
	 */
	public static Map<String, ValueMapItem> getValueMapItemMap(Set<String> keySet) {
		if (null == keySet || keySet.isEmpty()) {
			// Null and empty both mean no filter. Normalizing to an empty set keeps the cache key
			// and the filter consistent.
			keySet = new HashSet<>(0);
		}

		// Sorting makes the same set, in any iteration order, produce the same key. Example:
		// account "100" with keys {b, a} gives "getValueMapItemMap_100ab".
		List<String> keyList = keySet.stream().sorted().collect(Collectors.toList());
		StringBuilder thKey = new StringBuilder();

		thKey.append("getValueMapItemMap_");
		thKey.append(RequestContext.get().getAccountId());
		for (String str : keyList) {
			thKey.append(str);
		}

		// Effectively final copy so the lambda can capture the reassigned parameter.
		Set<String> finalKeySet = keySet;
		// The supplier runs only when the key is not cached for this thread. The result is wrapped
		// in a map under a fixed inner key, which is read back below.
		Map<String, Map<String, ValueMapItem>> threadCacheMap = ThreadCache.get(thKey.toString(),
				() -> {
					Map<String, Map<String, ValueMapItem>> map = new HashMap<>(8);
					Map<String, ValueMapItem> valueMapItemMapPri = getValueMapItemMapPri(finalKeySet);
					if (null == valueMapItemMapPri) {
						return map;
					}

					map.put( "getValueMapItemMap_", valueMapItemMapPri);

					return map;
				});

		return threadCacheMap.get("getValueMapItemMap_");

	}

	/**
	 * 根据 类名、名称 对价值集 ValueMapItem 映射map 私有方法
	 *
	 * @param keySet 类名集合，为空时不过滤
	 * @return 类名和 ValueMapItem 的映射关系
	 */
	private static Map<String, ValueMapItem> getValueMapItemMapPri(Set<String> keySet) {
		Map<String, ValueMapItem> map = new HashMap<>(8);

		// Each element type of each distinct model type is a candidate. A class name seen in
		// several model types is added once, from the first model type that gives it a non-empty
		// name.
		Set<String> modelTypes = FormHelper.getDistinctModelTypeSet();

		// 已处理的类名，避免重复
		Set<String> classNameSet = new HashSet<>(8);

		for (String modelType : modelTypes) {
			if (StringUtils.isEmpty(modelType)) {
				continue;
			}

			// A model type that fails to load is logged as a warning and skipped, so the result
			// may be partial rather than an exception.
			try {
				DomainModelType domainModelType = DomainModelType.getDomainModelType(modelType, false);
				Map<String, ElementType> elementTypes = domainModelType.getElementTypes();

				Collection<ElementType> values = elementTypes.values();
				for (ElementType k: values) {
					String className = k.getClassName();
					// Only element classes under the kd.bos.metadata.entity package are kept.
					if (StringUtils.isEmpty(className) || !className.startsWith("kd.bos.metadata.entity")) {
						continue;
					}

					if (null != keySet && !keySet.isEmpty() && !keySet.contains(className)) {
						continue;
					}

					LocaleString localeString = k.getName();
					if (null == localeString) {
						continue;
					}

					String name = localeString.getLocaleValue();
					// The class name is marked as handled only once a non-empty name is found, so
					// a nameless occurrence does not block a later named one.
					if (StringUtils.isEmpty(name) || !classNameSet.add(className)) {
						continue;
					}

					ValueMapItem valueMapItem = new ValueMapItem();
					valueMapItem.setValue(className);
					valueMapItem.setName(new LocaleString(name));

					map.put(className, valueMapItem);
				}
			} catch (Exception e) {
				log.warn("FormHelper_getValueMapItemMap_error", e);

			}
		}

		return map;
	}

	/**
	 * 获取MainEntityType 同一线程多次调用，使用同一个对象
	 *
	 * @param entNum 实体编号
	 * @return MainEntityType，获取失败时为 null
	 */
	public static MainEntityType getMainEntityType(String entNum) {
		// The key joins a prefix, the account id and the entity number, so different accounts and
		// entities never share an entry.
		String key = String.format("%s%s%s", "FormHelper_getMainEntityType_", RequestContext.get().getAccountId(), entNum);
		Map<String, MainEntityType> threadCacheMap = ThreadCache.get(key,
				() -> {
					Map<String, MainEntityType> map = new HashMap<>(8);
					MainEntityType dataEntityType = null;

					try {
						dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
					} catch (Exception e) {
						log.warn("FormHelper_getMainEntityType_error\uff0c entNum:{}", entNum, e);
					}

					// A failed lookup stores null. Wrapping it in a map gives the cache a non-null
					// value even when the type could not be loaded.
					map.put("FormHelper_getMainEntityType_", dataEntityType);

					return map;
				});

		return threadCacheMap.get("FormHelper_getMainEntityType_");

	}

	/**
	 * 批量获取发布应用实体集合
	 *
	 * @param appIdSet 应用id集合
	 * @param entNumSet 实体编号集合
	 * @return 应用id和实体集合的映射关系
	 */
	public static Map<String/*appId*/, Set<String>/*orginlEntNums*/> getPublishAppEntSetMap(Set<String> appIdSet, Set<String> entNumSet) {
		// Each filter is added only when its set is non-empty. With both sets empty, every row of
		// perm_bizobjapp is read.
		List<QFilter> qFilters = new ArrayList<>(2);

		if (null != appIdSet && !appIdSet.isEmpty()) {
			qFilters.add(new QFilter("bizapp", "in", appIdSet));
		}

		if (null != entNumSet && !entNumSet.isEmpty()) {
			qFilters.add(new QFilter("bizobj", "in", entNumSet));
		}

		try(DataSet ds = QueryServiceHelper.queryDataSet("FormHelper.getPublishAppEntSetMap", "perm_bizobjapp",
				"bizapp_id, bizobj_id", qFilters.toArray(new QFilter[qFilters.size()]), "");) {

			Map<String/*appId*/, Set<String>/*orginlEntNums*/> map = new HashMap<>(8);

			while (ds.hasNext()) {
				Row row = ds.next();

				// Groups business object ids under their app id. Duplicate pairs collapse in the
				// set.
				map.computeIfAbsent(row.getString("bizapp_id"), k -> new HashSet<>(8)).add(row.getString("bizobj_id"));
			}

			return map;
		}

	}

	/**
	 * 批量反查原始实体对应的所有扩展实体编号
	 *
	 * @param oriEntNumSet 原始实体编号集合
	 * @return 原始实体编号和扩展实体编号集合的映射关系
	 */
	public static Map<String/*oriEntNum*/, Set<String>/*extEntNumSet*/> getEntNum2ExtEntNumSetMap(Set<String> oriEntNumSet) {
		if (null == oriEntNumSet || oriEntNumSet.isEmpty()) {
			// 处理为空的场景，返回空map
			return new HashMap<>(0);
		}

		// Numbers that match no entity drop out here, so they never appear in the result.
		Map<String, String> entNumIdMap = getEntNumIdMap(oriEntNumSet);
		Set<String> oriEntIdSet = entNumIdMap.values().stream().collect(Collectors.toSet());

		if (null == oriEntIdSet || oriEntIdSet.isEmpty()) {
			return new HashMap<>(0);
		}

		// 原始实体id对应所有扩展实体编号
		Map<String, Set<String>> oriEntId2ExtNumSetMap = getOriEntId2ExtNumSetMap(oriEntIdSet);

		// 根据实体id对应的扩展实体编号映射，转换为以原始实体编号为key的结果
		Map<String/*oriEntNum*/, Set<String>/*extEntNumSet*/> resultMap = new HashMap<>(8);

		for (Map.Entry<String, String> entNumId : entNumIdMap.entrySet()) {
			String oriEntntNum = entNumId.getKey();
			String oriEntId = entNumId.getValue();

			if (StringUtils.isEmpty(oriEntntNum) || StringUtils.isEmpty(oriEntId)) {
				continue;
			}

			Set<String> extEntNumSet = oriEntId2ExtNumSetMap.get(oriEntId);
			// Originals without extensions are left out rather than mapped to an empty set.
			if (null == extEntNumSet || extEntNumSet.isEmpty()) {
				continue;
			}

			resultMap.put(oriEntntNum, extEntNumSet);
		}

		return resultMap;
	}

	/**
	 * 批量反查原始实体对应的扩展实体编号
	 *
	 * @param oriEntIdSet 原始实体id集合
	 * @return 原始实体id和扩展实体编号集合的映射关系
	 */
	@SdkInternal
	private static Map<String/*oriEntId*/, Set<String>/*extEntNumArr*/> getOriEntId2ExtNumSetMap(Set<String> oriEntIdSet) {
		if (null == oriEntIdSet || oriEntIdSet.isEmpty()) {
			return new HashMap<>(0);
		}

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fnumber, fmasterid from t_meta_entitydesign ");
		// Rows whose master id is one of the given ids are extensions of those originals, and they
		// are grouped by that master id.
		sqlBuilder.appendIn(" where fmasterid ", oriEntIdSet.toArray());

		try(DataSet ds = DB.queryDataSet("FormHelper.getOriEntId2ExtNumMap", DBRoute.meta, sqlBuilder);) {
			Map<String/*oriEntId*/, Set<String>/*extEntNumArr*/> map = new HashMap<>(8);

			while (ds.hasNext()) {
				Row row = ds.next();

				map.computeIfAbsent(row.getString("fmasterid"), k -> new HashSet<>(8)).add(row.getString("fnumber"));
			}

			return map;
		}

	}

	/**
	 * 批量获取实体num和id的映射
	 *
	 * @param entNumSet 实体编号集合，为空时查询所有
	 * @return 实体编号和id的映射关系
	 */
	@SdkInternal
	private static Map<String/*entNum*/, String/*entId*/> getEntNumIdMap(Set<String> entNumSet) {
		// With no numbers given the filter array stays null and every entity is read.
		QFilter[] qFilters = null;

		if (null != entNumSet && !entNumSet.isEmpty()) {
			qFilters = new QFilter[] {new QFilter("number", "in", entNumSet)};
		}

		try(DataSet ds = QueryServiceHelper.queryDataSet("FormHelper.getEntNumIdMap", "bos_entitymeta",
				"id, number", qFilters, "");) {

			Map<String/*entNum*/, String/*entId*/> map = new HashMap<>(8);

			while (ds.hasNext()) {
				Row row = ds.next();

				map.put(row.getString("number"), row.getString("id"));
			}

			return map;
		}

	}

	/**
	 * 根据传参原始实体或扩展实体编号查询对应的原始实体和所有扩展实体编号
	 *
	 * @param entNumSet 实体编号集合
	 * @return 原始实体和扩展实体编号集合
	 */
	public static Set<String/*oriAndExtEntNumSet*/> getOriAndExtEntNumSet(Set<String> entNumSet) {
		if (null == entNumSet || entNumSet.isEmpty()) {
			return new HashSet<>(0);
		}

		// 参数传入的值
		Set<String> result = new HashSet<>(8);
		// The inputs are always returned, even numbers that match no design row.
		result.addAll(entNumSet);

		Set<String> masterIdSet = new HashSet<>(8);
		Set<String> oriFidSet = new HashSet<>(8);

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fmasterid, fid from t_meta_entitydesign ");
		sqlBuilder.appendIn(" where fnumber ", entNumSet.toArray());

		try(DataSet ds = DB.queryDataSet("FormHelper.getOriAndExtEntNumSet", DBRoute.meta, sqlBuilder);) {
			while (ds.hasNext()) {
				Row row = ds.next();
				// A row with a master id means the input is an extension, so its original's id is
				// collected. A row without one means the input is an original, so its own id is
				// collected.
				String fmasterid = row.getString("fmasterid");

				if (StringUtils.isNotEmpty(fmasterid)) {
					masterIdSet.add(fmasterid);
				}

				String fid = row.getString("fid");
				if (StringUtils.isEmpty(fmasterid) && StringUtils.isNotEmpty(fid)) {
					oriFidSet.add(fid);
				}
			}
		}


		if (null != masterIdSet && !masterIdSet.isEmpty()) {
			// 传入时扩展实体编号
			Map<String, String> entIdNumMap = getEntIdNumMap(masterIdSet);
			Set<String> collect = entIdNumMap.values().stream().filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
			if (null != collect && !collect.isEmpty()) {
				result.addAll(collect);
			}
		}

		if (null != oriFidSet && !oriFidSet.isEmpty()) {

			Map<String, Set<String>> oriEntId2ExtNumSetMap = getOriEntId2ExtNumSetMap(oriFidSet);
			Set<String> collect = oriEntId2ExtNumSetMap.values()
					.stream()
					.flatMap(Collection::stream)
					.filter(StringUtils::isNotEmpty).collect(Collectors.toSet());

			if (null != collect && !collect.isEmpty()) {
				result.addAll(collect);
			}
		}

		return result;
	}


	/**
	 * 获取实体id与原始应用id之间的映射关系
	 *
	 * @param entNumSet 要查询的实体id，为空时查询所有
	 * @return 实体id和原始应用id的映射关系
	 */
	public static Map<String/*entId*/, String/*appId*/> getPureOriEntAppIdMap(Set<String> entNumSet) {
		// key 扩展应用id，value 原始应用id
		Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();

		SqlBuilder sb = new SqlBuilder();

		sb.append("select fid, fbizappid from t_meta_mainentityinfo where 1=1 ");

		// The "1=1" base clause lets this optional filter start with " and". The given values are
		// matched against fid, not against a number column.
		if (null != entNumSet && !entNumSet.isEmpty()) {
			sb.appendIn(" and fid ", entNumSet.toArray());
		}

		return DB.query(DBRoute.meta, sb, rs -> {
			Map<String, String> result = new HashMap<>(8);

			while (rs.next()) {
				// An entity's app id is translated to its original app id through the extension
				// relation map. Entities whose app has no entry there are left out.
				String fbizappid = rs.getString("fbizappid");

				// 找不到对应原始应用id的跳过
				String oriAppId = extAppAndOrgnlAppRel.get(fbizappid);
				if (StringUtils.isEmpty(oriAppId)) {
					continue;
				}

				result.put(rs.getString("fid"), oriAppId);
			}

			return result;
		});
	}
}
