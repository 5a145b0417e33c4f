/*
 * Reads user-role assignment rows from the t_perm_userrole table, and from the
 * perm_userrole_multype entity, and returns them as lists, grouped maps, ID sets, counts or
 * composite string keys. Most row queries go through getByDimAndOther, which getByRoleAndDim and
 * getByUserAndDim wrap and the map-returning methods regroup in memory by org or user. Filters
 * follow one pattern: a non-empty collection becomes an IN condition, while a null or empty one
 * becomes a broad condition such as froleid > ' ' or fuserid > 0. For organization dimensions the
 * queries inner-join the user and org tables, so rows whose user or org is absent there are left
 * out. The methods keep no state between calls.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class OrgUserHelper {

	/**
	 * Used only by the wrapper methods to log warnings about missing arguments.
	 */
	private static final Log logger = LogFactory.getLog(OrgUserHelper.class);

	/**
	 * @return key : orgId_isIncludeSubOrgId value : 用户角色对应组织关系实体集合
	 */
	@Deprecated
	public static Map<String, List<PermUserRole>> getOrgUserMapByRoleAndDim(String roleId, String dimType) {
		List<PermUserRole> list = getByRoleAndDim(roleId, null, null, null, dimType);
		if (CollectionUtils.isEmpty(list)) {
			// An empty result gives a new empty map rather than null, so callers can iterate it
			// directly.
			return new HashMap<>(1);
		}
		// The key joins org ID and include-sub flag, so org 100 with flag "1" becomes "100_1", and
		// the same org with and without sub-orgs lands in separate lists.
		return list.stream().collect(Collectors.groupingBy(x -> x.getForgid() + "_" + x.getFisincludesuborg()));
	}

	/**
	 * @return key : orgId  value : 用户角色对应组织关系实体集合
	 */
	public static Map<Long, List<PermUserRole>> getOrgUserMapByRoleAndDim(String roleId, List<Long> dimIdList, String dimType) {
		List<PermUserRole> list = getByRoleAndDim(roleId, null, null, dimIdList, dimType);
		if (CollectionUtils.isEmpty(list)) {
			return new HashMap<>(1);
		}
		return list.stream().collect(Collectors.groupingBy(PermUserRole::getForgid));
	}

	/**
	 * Returns the forgid values of matching assignments, each once, in first-seen order. It passes
	 * no include-sub filter, so both flags '0' and '1' always match.
	 */
	public static Set<Long> getDimIdSet(String roleId, List<Long> dimIdList, String dimType) {
		Set<Long> resultSet = new LinkedHashSet<>(8);
		SqlBuilder sql = new SqlBuilder();
		sql.append("select a.forgid from t_perm_userrole a" ,new Object[0]);
		// When IsoDimHelper reports an organization dimension, the inner joins keep only rows
		// whose user exists in t_sec_user and whose org exists in t_org_org.
		boolean isOrgDim = IsoDimHelper.checkOrgDim(dimType);
		if (isOrgDim) {
			sql.append(" inner join t_sec_user b on a.fuserid = b.fid ");
			sql.append(" inner join t_org_org c on a.forgid = c.fid ",new Object[0]);
		}
		sql.append(" where 1=1 ",new Object[0]);
		// An empty roleId leaves the list empty, which selects the any-role condition below
		// instead of an IN.
		List<String> roleIdList = StringUtils.isEmpty(roleId) ? new ArrayList<>(0) : Collections.singletonList(roleId);
		if (CollectionUtils.isEmpty(roleIdList)) {
			// froleid > ' ' matches every role ID that sorts above a single space, so it stands in
			// for "any role".
			sql.append(" and a.froleid > ' ' ", new Object[0]);
		} else {
			sql.appendIn(" and a.froleid ", roleIdList.toArray());
		}
		if (StringUtils.isNotEmpty(dimType)) {
			sql.append(" and a.fdimtype = ? ", new Object[]{dimType});
		}
		// 包括下级使用1，不包括使用0
		sql.append(" and a.fisincludesuborg in('0','1')",new Object[0]);
		// This condition stays even when dimIdList narrows the orgs, so rows without a positive
		// user ID never count.
		sql.append(" and a.fuserid > 0",new Object[0]);
		if (!CollectionUtils.isEmpty(dimIdList)) {
			sql.appendIn(" and a.forgid ", dimIdList.toArray());
		}
		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet urDs = DB.queryDataSet(OrgUserHelper.class.getName(), DBRoute.basedata, sql)) {
			while (urDs.hasNext()) {
				Row rs = urDs.next();
				resultSet.add(rs.getLong("forgid"));
			}
		}
		return resultSet;
	}

	/**
	 * @return key : userId value : 用户角色对应组织关系实体集合
	 */
	@Deprecated
	public static Map<Long, List<PermUserRole>> getUserOrgMapByRoleAndDim(String roleId, String dimType) {
		List<PermUserRole> list = getByRoleAndDim(roleId, null, null, null, dimType);
		if (CollectionUtils.isEmpty(list)) {
			return new HashMap<>(1);
		}
		return list.stream().collect(Collectors.groupingBy(x -> x.getFuserid()));
	}

	/**
	 * @return key : userId value : 用户角色对应组织关系实体集合
	 */
	public static Map<Long, List<PermUserRole>> getUserOrgMapByRoleAndDim(String roleId, List<Long> userIdList, String dimType) {
		List<PermUserRole> list = getByRoleAndDim(roleId, null, userIdList, null, dimType);
		if (CollectionUtils.isEmpty(list)) {
			return new HashMap<>(1);
		}
		return list.stream().collect(Collectors.groupingBy(x -> x.getFuserid()));
	}

	/**
	 * Mirrors getDimIdSet but collects fuserid. Here a non-empty userIdList replaces the fuserid >
	 * 0 condition instead of being added next to it.
	 */
	public static Set<Long> getUserIdSet(String roleId, List<Long> userIdList, String dimType) {
		Set<Long> resultSet = new LinkedHashSet<>(8);
		SqlBuilder sql = new SqlBuilder();
		sql.append("select a.fuserid from t_perm_userrole a" ,new Object[0]);
		boolean isOrgDim = IsoDimHelper.checkOrgDim(dimType);
		if (isOrgDim) {
			sql.append(" inner join t_sec_user b on a.fuserid = b.fid ");
			sql.append(" inner join t_org_org c on a.forgid = c.fid ",new Object[0]);
		}
		sql.append(" where 1=1 ",new Object[0]);
		List<String> roleIdList = StringUtils.isEmpty(roleId) ? new ArrayList<>(0) : Collections.singletonList(roleId);
		if (CollectionUtils.isEmpty(roleIdList)) {
			sql.append(" and a.froleid > ' ' ", new Object[0]);
		} else {
			sql.appendIn(" and a.froleid ", roleIdList.toArray());
		}
		if (StringUtils.isNotEmpty(dimType)) {
			sql.append(" and a.fdimtype = ? ", new Object[]{dimType});
		}
		// 包括下级使用1，不包括使用0
		sql.append(" and a.fisincludesuborg in('0','1')",new Object[0]);
		if (!CollectionUtils.isEmpty(userIdList)) {
			sql.appendIn(" and a.fuserid ", userIdList.toArray());
		} else {
			sql.append(" and a.fuserid > 0",new Object[0]);
		}
		try (DataSet urDs = DB.queryDataSet(OrgUserHelper.class.getName(), DBRoute.basedata, sql)) {
			while (urDs.hasNext()) {
				Row rs = urDs.next();
				resultSet.add(rs.getLong("fuserid"));
			}
		}
		return resultSet;
	}

	/**
	 * Builds parameterized SQL through SqlBuilder and maps every row to a PermUserRole. Each null
	 * or empty list widens its filter: all roles, both include-sub flags, all positive user IDs,
	 * and no org condition at all. The result is a new ArrayList, empty when nothing matches.
	 */
	public static List<PermUserRole> getByDimAndOther(List<String> roleIdList, List<String> includeSubList, List<Long> userIdList, List<Long> dimIdList,
			String dimType) {
		boolean isOrgDim = IsoDimHelper.checkOrgDim(dimType);
		SqlBuilder sql = new SqlBuilder();
		sql.append(
				"select a.froleid, a.fdimtype, a.fisincludesuborg, a.fuserid, a.forgid, a.fstarttime, a.fendtime, a.fid ",
				new Object[0]);
		sql.append(" from t_perm_userrole a",new Object[0]);
		if (isOrgDim) {
			sql.append(" inner join t_sec_user b on a.fuserid = b.fid ",new Object[0]);
			sql.append(" inner join t_org_org c on a.forgid = c.fid ",new Object[0]);
		}
		sql.append(" where 1=1 ",new Object[0]);
		if (roleIdList == null || roleIdList.isEmpty()) {
			sql.append(" and a.froleid > ' ' ", new Object[0]);
		} else {
			sql.appendIn(" and a.froleid ", roleIdList.toArray());
		}
		if (StringUtils.isNotEmpty(dimType)) {
			sql.append(" and a.fdimtype = ? ", new Object[]{dimType});
		}
		if (includeSubList == null || includeSubList.isEmpty()) {// 如果入参为空，则查询所有数据
			// 包括下级使用1，不包括使用0
			sql.append(" and a.fisincludesuborg in('0','1')",new Object[0]);
		} else {
			// Passing ["1"], for example, keeps only assignments that include sub-orgs.
			sql.appendIn(" and a.fisincludesuborg ", includeSubList.toArray());
		}
		if (userIdList == null || userIdList.isEmpty()) {
			sql.append(" and a.fuserid > 0",new Object[0]);
		} else {
			sql.appendIn(" and a.fuserid ", userIdList.toArray());
		}
		if (null != dimIdList && !dimIdList.isEmpty()) {
			sql.appendIn(" and a.forgid ", dimIdList.toArray());
		}
		try (DataSet urDs = DB.queryDataSet(OrgUserHelper.class.getName(), DBRoute.basedata, sql)) {
			List<PermUserRole> list = new ArrayList<>(32);
			PermUserRole one = null;
			while (urDs.hasNext()) {
				Row rs = urDs.next();
				// A fresh object is created per row, so the list never holds the same instance
				// twice.
				one = new PermUserRole();
				one.setFroleid(rs.getString("froleid"));
				one.setFdimtype(rs.getString("fdimtype"));
				one.setFisincludesuborg(rs.getString("fisincludesuborg"));
				one.setFuserid(rs.getLong("fuserid"));
				one.setForgid(rs.getLong("forgid"));
				one.setFstarttime(rs.getDate("fstarttime"));
				one.setFendtime(rs.getDate("fendtime"));
				one.setFid(rs.getString("fid"));
				list.add(one);
			}
			return list;
		}
	}

	/**
	 * Builds a literal SQL string instead of bound parameters. roleAssignUser picks the anchor
	 * filter: true anchors on roleIdSet, false on userIdSet. The other non-empty sets are OR-ed
	 * inside one extra "and (...)" group, so a row passes if it meets any one of them. String
	 * values are quoted through joinEscaped; numeric IDs are joined with commas.
	 */
	public static List<PermUserRole> getPURList(Set<String> roleIdSet, Set<String> includeSubSet, Set<Long> userIdSet, Set<Long> dimIdSet, Set<String> dimTypeSet,
												boolean roleAssignUser) {
		StringBuilder sql = new StringBuilder("select a.froleid, a.fdimtype, a.fisincludesuborg, a.fuserid, a.forgid, a.fstarttime, a.fendtime, a.fid ");
		sql.append(" from t_perm_userrole a");
		// whereStr starts as "and (", so its last character stays '(' until a condition is
		// appended; the check further down relies on this.
		StringBuilder whereStr = new StringBuilder("and (");
		if (roleAssignUser) {// 角色 -》 用户
			String roleIdStr = joinEscaped(roleIdSet);
			sql.append(" where a.froleid in ('").append(roleIdStr).append("') ");
			if (userIdSet != null && !userIdSet.isEmpty()) {
				List<String> collect = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
				String userIdStr = String.join(",", collect);
				whereStr.append(" a.fuserid in (").append(userIdStr).append(") or");
			}
		} else {// 用户 -》 角色
			// This branch reads userIdSet without a null check, so callers choosing user-to-role
			// must pass a set.
			List<String> collect = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String userIdStr = String.join(",", collect);
			sql.append(" where a.fuserid in (").append(userIdStr).append(") ");
			if (roleIdSet != null && !roleIdSet.isEmpty()) {
				String roleIdStr = joinEscaped(roleIdSet);
				whereStr.append(" a.froleid in ('").append(roleIdStr).append("') or");
			}
		}
		if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
			String dimTypeSetStr = joinEscaped(dimTypeSet);
			whereStr.append(" a.fdimtype in ('").append(dimTypeSetStr).append("') or");
		}
		if (null != includeSubSet && !includeSubSet.isEmpty()) {
			String includeSubStr = joinEscaped(includeSubSet);
			whereStr.append(" a.fisincludesuborg in ('").append(includeSubStr).append("') or");
		}
		if (null != dimIdSet && !dimIdSet.isEmpty()) {
			List<String> dimIds = dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String dimIdStr = String.join(",", dimIds);
			whereStr.append(" a.forgid in (").append(dimIdStr).append(") or");
		}
		// 存在附加条件时去掉末尾的 or 并补上右括号
		if (!Objects.equals('(', whereStr.charAt(whereStr.length() - 1))) {
			// Two deleteCharAt calls drop the trailing "or", e.g. "and ( a.fuserid in (5,6) or"
			// becomes "and ( a.fuserid in (5,6) )". If nothing was appended, the whole group is
			// left out.
			whereStr.deleteCharAt(whereStr.length() - 1).deleteCharAt(whereStr.length() - 1).append(')');
			sql.append(whereStr);
		}
		// The built string goes to the database as is, with no separate parameter array.
		try (DataSet urDs = DB.queryDataSet(OrgUserHelper.class.getName(), DBRoute.basedata, sql.toString())) {
			List<PermUserRole> list = new ArrayList<>(32);
			PermUserRole one = null;
			while (urDs.hasNext()) {
				Row rs = urDs.next();
				one = new PermUserRole();
				one.setFroleid(rs.getString("froleid"));
				one.setFdimtype(rs.getString("fdimtype"));
				one.setFisincludesuborg(rs.getString("fisincludesuborg"));
				one.setFuserid(rs.getLong("fuserid"));
				one.setForgid(rs.getLong("forgid"));
				one.setFstarttime(rs.getDate("fstarttime"));
				one.setFendtime(rs.getDate("fendtime"));
				one.setFid(rs.getString("fid"));
				list.add(one);
			}
			return list;
		}
	}

	// 拼接 in 条件中的字符串值，单引号转义为两个单引号
	private static String joinEscaped(Set<String> values) {
		// For example, {"a", "b'c"} gives a','b''c, which callers wrap as ('a','b''c'). A null
		// element is joined as the text null.
		return values.stream().map(v -> v == null ? null : v.replace("'", "''")).collect(Collectors.joining("','"));
	}

	/**
	 * Loads perm_userrole_multype objects through the ORM instead of SQL, with the same
	 * widen-when-empty rule per filter, including itemclass > 0 when no dimension IDs are given.
	 * Objects are grouped by role, user, dimension and dimension type. Assignments that differ
	 * only in include-sub flag or validity window end up in one list.
	 */
	public static Map<String, List<DynamicObject>> getByDimAndOtherMap(Set<String> roleIdSet, Set<String> includeSubSet, Set<Long> userIdSet, Set<Long> dimIdSet, Set<String> dimTypeSet) {
		List<QFilter> qfilterList = new ArrayList<QFilter>(8);
		if(CollectionUtils.isEmpty(roleIdSet)) {
			qfilterList.add(new QFilter("role", ">", " "));
		} else {
			qfilterList.add(new QFilter("role", "in", roleIdSet));
		}
		if (!CollectionUtils.isEmpty(dimTypeSet)) {
			qfilterList.add(new QFilter("itemclasstypefield", "in", dimTypeSet));
		}
		if(CollectionUtils.isEmpty(includeSubSet)) {
			qfilterList.add(new QFilter("includesuborg", "in", Sets.newHashSet("0", "1")));
		} else {
			qfilterList.add(new QFilter("includesuborg", "in", includeSubSet));
		}
		if(CollectionUtils.isEmpty(userIdSet)) {
			qfilterList.add(new QFilter("user", ">", 0));
		} else {
			qfilterList.add(new QFilter("user", "in", userIdSet));
		}
		if(CollectionUtils.isEmpty(dimIdSet)) {
			qfilterList.add(new QFilter("itemclass", ">", 0));
		} else {
			qfilterList.add(new QFilter("itemclass", "in", dimIdSet));
		}
		String selectedField= new StringBuilder("id").append(",")
				.append("role").append(",")
				.append("user").append(",")
				.append("itemclass").append(",")
				.append("itemclasstypefield").append(",")
				.append("includesuborg").append(",")
				.append("starttime").append(",")
				.append("endtime").append(",")
				.append("source").append(",")
				.append("fromtypedesc").append(",")
				.append("creator").append(",")
				.append("createtime").append(",")
				.append("modifier").append(",")
				.append("modifytime").append(",")
				.append("bizroleid").append(",")
				.toString();
		// selectedField names the properties loaded into each object; only role_id, user_id,
		// itemclass_id and itemclasstypefield are read back here.
		DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_userrole_multype",
				selectedField, qfilterList.toArray(new QFilter[0]));
		// A null or empty load gives a new empty map rather than null.
		if(null == arrDObj || 0 == arrDObj.length) {
			return new HashMap<String, List<DynamicObject>>(1);
		}
		
		// key : 角色@@用户@@维度@@维度类型
		Map<String, List<DynamicObject>> map = new HashMap<String, List<DynamicObject>>(arrDObj.length);
		StringBuilder key = null;
		List<DynamicObject> vList = null;
		for(DynamicObject dobj : arrDObj) {
			key = new StringBuilder();
			// Reference properties are read through their _id suffix, giving keys such as
			// "r1@@5@@100@@bos_org".
			key.append(dobj.get("role_id")).append("@@")
			.append(dobj.get("user_id")).append("@@")
			.append(dobj.get("itemclass_id")).append("@@")
			.append(dobj.get("itemclasstypefield"));
			vList = map.get(key.toString());
			// The first object for a key creates its list; later ones append to it.
			if(CollectionUtils.isEmpty(vList)) {
				vList = new ArrayList<DynamicObject>(8);
				vList.add(dobj);
				map.put(key.toString(), vList);
			} else {
				vList.add(dobj);
			}
		}
		return map;
	}

	/**
	 * <pre>
	 * 根据角色、维度查询
	 * 当是否包括下级参数为空时, 查询所有
	 * 当用户为空时, 查询用户大于0的数据
	 * </pre>
	 *
	 * @param userIdList     可能为null或为空
	 */
	public static List<PermUserRole> getByRoleAndDim(String roleId, List<String> includeSubList, List<Long> userIdList,
													 List<Long> dimIdList, String dimType) {
		// Missing arguments are only logged. The query still runs, and an empty roleId or
		// dimIdList widens it to all roles or all orgs.
		if (StringUtils.isEmpty(roleId)) {
			logger.warn("OrgUserHelper_getByRoleAndDim_roleId_isEmpty");
		}
		if (null == dimIdList || dimIdList.isEmpty()) {
			logger.warn("OrgUserHelper_getByRoleAndDim_dimIdList_isEmpty");
		}
		if (StringUtils.isEmpty(dimType)) {
			logger.warn("OrgUserHelper_getByRoleAndDim_dimType_isEmpty");
		}
		List<String> roleIdList = StringUtils.isEmpty(roleId) ? new ArrayList<>(0) : Collections.singletonList(roleId);
		return getByDimAndOther(roleIdList, includeSubList, userIdList, dimIdList, dimType);
	}

	/**
	 * @return key : orgId_isIncludeSubOrgId value : 用户角色对应组织关系实体集合
	 */
	@Deprecated
	public static Map<String, List<PermUserRole>> getOrgRoleMapByRoleAndDim(Long userId, String dimType) {
		// Same "orgId_flag" grouping as the role-based variant, applied to a single user's
		// assignments.
		List<PermUserRole> list = getByUserAndDim(userId, null, dimType);
		if (CollectionUtils.isEmpty(list)) {
			return new HashMap<>(1);
		}
		return list.stream().collect(Collectors.groupingBy(x -> x.getForgid() + "_" + x.getFisincludesuborg()));
	}

	/**
	 * @return key : orgId value : 用户角色对应组织关系实体集合
	 */
	public static Map<Long, List<PermUserRole>> getOrgRoleMapByRoleAndDim(Long userId, List<Long> dimIdList, String dimType) {
		List<PermUserRole> list = getByUserAndDim(userId, dimIdList, dimType);
		if (CollectionUtils.isEmpty(list)) {
			return new HashMap<>(1);
		}
		return list.stream().collect(Collectors.groupingBy(PermUserRole::getForgid));
	}

	/**
	 * @param userId    可能为空
	 * @param dimIdList 可能为空
	 */
	public static List<PermUserRole> getByUserAndDim(Long userId, List<Long> dimIdList, String dimType) {
		if (null == userId) {
			logger.warn("OrgUserHelper_getByUserAndDim_userId_isEmpty");
		}
		if (null == dimIdList || dimIdList.isEmpty()) {
			logger.warn("OrgUserHelper_getByUserAndDim_dimIdList_isEmpty");
		}
		if (StringUtils.isEmpty(dimType)) {
			logger.warn("OrgUserHelper_getByUserAndDim_dimType_isEmpty");
		}
		// userId is always wrapped in a one-element list, so the user condition is always an IN.
		// The role and include-sub filters stay at their widest.
		return getByDimAndOther(null, null, Collections.singletonList(userId), dimIdList, dimType);
	}

	/**
	 * @return 指定角色与维度类型的用户角色记录数
	 */
	public static Long getCountByRoleId(String roleId, String dimType) {
		return getCountById(roleId, dimType, null, "froleid");
	}

	/**
	 * @return 指定用户与维度类型的用户角色记录数
	 */
	public static Long getCountByUserId(Long userId, String dimType) {
		return getCountById(userId, dimType, null, "fuserid");
	}

	/**
	 * queryFieldKey is written into the SQL text as a column name, while the ID and dimType are
	 * bound parameters; the two wrappers pass froleid or fuserid. Org IDs go through
	 * SqlUtil.wrapInParam together with paramList, and the org condition is added only when the
	 * returned text is non-empty.
	 */
	public static Long getCountById(Object roleIdOrgUserId, String dimType, Set<Long> dimIdSet, String queryFieldKey) {
		StringBuilder sql = new StringBuilder("select count(*) num from t_perm_userrole where ").append(queryFieldKey)
				.append(" = ? ");
		List<Object> paramList = new ArrayList<Object>(10);
		paramList.add(roleIdOrgUserId);
		if (StringUtils.isNotEmpty(dimType)) {
			sql.append(" and fdimtype = ? ");
			paramList.add(dimType);
		}
		if (null != dimIdSet && !dimIdSet.isEmpty()) {
			String inStr = SqlUtil.wrapInParam(dimIdSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
			if (StringUtils.isNotEmpty(inStr)) {
				sql.append(" and forgid in (").append(inStr).append(") ");
			}
		}
		return DB.query(DBRoute.base, sql.toString(), paramList.toArray(new Object[paramList.size()]),
				new ResultSetHandler<Long>() {
					@Override
					public Long handle(ResultSet rs) throws Exception {
						// count(*) returns a single row; the 0L fallback only covers an empty
						// result set.
						if (rs.next()) {
							return rs.getLong("num");
						}
						return 0L;
					}
				});
	}

	/**
	 * @param dimType 为空时表示获取全部维度
	 * @return key : dimType, value : dimId set
	 */
	public static Map<String, Set<Long>> getRoleAssignDim(String roleId, String dimType) {
		// An empty roleId returns the empty map without querying. Rows are grouped into one set
		// per dimension type, and the LinkedHashMap and LinkedHashSet keep the order in which rows
		// arrive.
		Map<String, Set<Long>> result = new LinkedHashMap<>(10);
		if (StringUtils.isEmpty(roleId)) {
			return result;
		}
		boolean isOrgDim = IsoDimHelper.checkOrgDim(dimType);
		// Element 1 of this array, not dimType itself, is bound below as the dimension-type value.
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
		List<Object> paramList = new ArrayList<Object>(8);
		paramList.add(roleId);
		StringBuilder sql = new StringBuilder("select a.fdimtype,a.forgid from t_perm_userrole a ");
		if (isOrgDim) {
			// The org join applies only when checkOrgDim reports an organization dimension,
			// dropping rows whose forgid is not in t_org_org.
			sql.append(" inner join t_org_org b on a.forgid = b.fid ");
		}
		sql.append(" where a.froleid = ? ");
		if (StringUtils.isNotEmpty(dimType)) {
			sql.append(" and a.fdimtype = ? ");
			paramList.add(suitableDimType[1]);
		}
		sql.append(" order by a.forgid asc ");
		Object[] params = paramList.toArray();
		try (DataSet dataSet = DB.queryDataSet(OrgUserHelper.class.getName(), DBRoute.basedata, sql.toString(), params)
				.distinct()) {
			while (dataSet.hasNext()) {
				Row rs = dataSet.next();
				String fdimtype = rs.getString("fdimtype");
				Long forgid = rs.getLong("forgid");
				result.computeIfAbsent(fdimtype, k -> new LinkedHashSet<>(10)).add(forgid);
			}
		}
		return result;
	}

	/**
	 * 获取分配了指定角色的用户, onlyOrgDim 为 true 时仅查询组织维度
	 */
	public static Set<Long> getRoleAssignUser(String roleId, boolean onlyOrgDim) {
		// An empty roleId returns an empty set without querying. The control-type join keeps only
		// rows whose dimension type has fsystreefilter '1'. With onlyOrgDim the query also
		// requires an existing org and fixes fdimtype to bos_org.
		Set<Long> result = new HashSet<>(10);
		if (StringUtils.isEmpty(roleId)) {
			return result;
		}
		List<Object> paramList = new ArrayList<Object>(8);
		paramList.add(roleId);
		StringBuilder sql = new StringBuilder("select a.fuserid from t_perm_userrole a ")
				.append(" join t_perm_ctrltype ct on (a.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') ");
		if (onlyOrgDim) {
			sql.append(" inner join t_org_org b on a.forgid = b.fid ");
		}
		sql.append(" where a.froleid = ? ");
		if (onlyOrgDim) {
			sql.append(" and a.fdimtype = ? ");
			paramList.add("bos_org");
		}
		Object[] params = paramList.toArray();
		try (DataSet dataSet = DB.queryDataSet(OrgUserHelper.class.getName(), DBRoute.basedata, sql.toString(), params)
				.distinct()) {
			while (dataSet.hasNext()) {
				Row rs = dataSet.next();
				result.add(rs.getLong("fuserid"));
			}
		}
		return result;
	}

	/**
	 * 获取已存在用户权限(包括角色)
	 */
	public static Set<String> getDimUserStrSet(Set<String> roleIdSet, Set<String> queryDBDimTypeSet, Set<Long> queryDBDimIdSet, Set<Long> queryDBUserIdSet,
											   boolean containRole) {
		// Every filter here is optional, so all-empty input reads the whole table; this query runs
		// on DBRoute.permission rather than basedata.
		SqlBuilder sql = new SqlBuilder();
		sql.append("select forgid, fdimtype, fuserid,froleid from t_perm_userrole where 1=1 ", new Object[0]);
		if (null != roleIdSet && !roleIdSet.isEmpty()) {
			sql.appendIn(" and froleid ", roleIdSet.toArray());
		}
		if (null != queryDBDimTypeSet && !queryDBDimTypeSet.isEmpty()) {
			sql.appendIn(" and fdimtype ", queryDBDimTypeSet.toArray());
		}
		if (null != queryDBUserIdSet && !queryDBUserIdSet.isEmpty()) {
			sql.appendIn(" and fuserid ", queryDBUserIdSet.toArray());
		}
		if (null != queryDBDimIdSet && !queryDBDimIdSet.isEmpty()) {
			sql.appendIn(" and forgid ", queryDBDimIdSet.toArray());
		}
		return DB.query(DBRoute.permission, sql, resultSet -> {
			Set<String> set = new HashSet<>(8);
			while (resultSet.next()) {
				long forgid = resultSet.getLong("forgid");
				String fdimtype = resultSet.getString("fdimtype");
				if (containRole) {
					String froleid = resultSet.getString("froleid");
					// With containRole the key ends in the role ID, otherwise in the user ID, e.g.
					// "bos_org$100$5" for dimension bos_org, org 100 and user 5.
					set.add(fdimtype + "$" + forgid + "$" + froleid);
				} else {
					long fuserid = resultSet.getLong("fuserid");
					set.add(fdimtype + "$" + forgid + "$" + fuserid);
				}
			}
			return set;
		});
	}

}
