/*
 * Loads and reshapes user data for the permission layer: basic profile fields, positions and
 * departments, user types, enable flags, field-permission scheme grants, common-role ids, role
 * validity windows and user counts. Large id sets follow a split-and-merge path: a public method
 * partitions the ids into batches, a single-batch method queries one batch, and the results are
 * merged into one list or map, with any failure turning into an empty result. Queries reach the
 * database either through the ORM service helpers on the "bos_user" entity or through raw SQL on
 * the base, permission and basedata routes. Password reset runs its steps in a fixed order: filter
 * users, change passwords, clear login caches, then force sessions offline. A JSON set in the
 * shared cache tracks users whose permissions are being edited, and read-merge-write methods
 * maintain it.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.service.SessionComService;
import kd.bos.login.service.impl.SessionComServiceImpl;
import kd.bos.login.utils.DateUtils;
import kd.bos.login.utils.LocalCacheUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.UserParam;
import kd.bos.permission.model.perm.UserFieldPermScheme;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * All members are static and the only field is the logger, so calls keep no state of their own
 * between them apart from what they write through CacheMrg.
 */
@SdkInternal
public class UserHelper {

    private static final Log logger = LogFactory.getLog(UserHelper.class);


    /**
     * 根据用户id的set集合，分次查询用户的详细信息
     */
    public static List<User> getUserListBySet(Set<Long> userIdSet, String langStr) {

        // Null or empty input returns an empty mutable list at once, so no batch count is computed
        // and no query runs.
        if (CollectionUtils.isEmpty(userIdSet)) {
            return new ArrayList<>(1);
        }
        int size = userIdSet.size();

        List<User> list = new ArrayList<>(size);

        try {
            // m is the number of batches derived from the per-query IN bound and the id count;
            // averageAssign then splits the id list into that many sublists, so each lookup
            // carries a bounded id list.
            int m = SqlUtil.getBatchCount(PermHelperConst.SQL_IN_QUERY_NUM, size);

            List<Long> userIdList = new ArrayList<>(userIdSet);
            List<List<Long>> listAvg = ListUtil.averageAssign(userIdList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<Long> oneUserIds = listAvg.get(i);

                // Each batch is passed as a fresh set to the one-shot loader; batches that match
                // no users come back empty and add nothing.
                List<User> userInfoByIds = getUserInfoByIds(new HashSet<>(oneUserIds), langStr);
                if (null != userInfoByIds && !userInfoByIds.isEmpty()) {
                    list.addAll(userInfoByIds);
                }

            }
            return list;
        } catch (Exception e) {
            logger.warn("UserHelper.getUserListBySet error", e);
            return new ArrayList<>(1);
        }
    }



    /**
     * Delegates with includeFtruenameLv set to false; langStr takes no part in the lookup.
     */
    public static List<User> getUserInfoByIds(Set<Long> userIdSet, String langStr) {
        return getUserInfoByIds(userIdSet, false);
    }


    /**
     * 根据userid集合一次性从db查询用户信息，请注意外围调用接口 {@link #getUserListBySet(java.util.Set, java.lang.String)}
     * @param userIdSet 用户id集合，请保证需要查询的userid集合大小不超过mysql的in的上线，可以使用 ListUtil.averageAssign(List<Long> idsList, int
     * m{@link  kd.bos.permission.cache.util.SqlUtil#getBatchCount(int, int)})
     * @param includeFtruenameLv 是否包含ftruename多语言的value
     * @return 用户信息列表
     */
    public static List<User> getUserInfoByIds(Set<Long> userIdSet, boolean includeFtruenameLv) {

        // Returns an empty list for null or empty input before touching the ORM.
        if (CollectionUtils.isEmpty(userIdSet)) {
            return new ArrayList<>(0);
        }
        // One load for the whole set, with no sort order; the caller must keep the set within the
        // IN limit, which getUserListBySet does by batching.
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_user",
                "id, name, number, phone, email, username, gender, picturefield, "
                        + "islocked, isforbidden, userdisablerid, userdisabletime",
                new QFilter[] { new QFilter("id", "in", userIdSet) }, "");

        // Objects.equals boxes the length, so this is true when nothing was loaded; ids with no
        // matching user are simply absent from the result.
        if (null == load || Objects.equals(0, load.length)) {
            return new ArrayList<>(0);
        }
        List<User> list = new ArrayList<>(userIdSet.size());

        User user = null;
        for (DynamicObject row : load) {

            Long fid = row.getLong("id");
            String truename = row.getString("name");
            String fnumber = row.getString("number");
            String fphone = row.getString("phone");
            String femail = row.getString("email");
            String fusername = row.getString("username");
            String fgender = row.getString("gender");
            String favatar = row.getString("picturefield");

            Boolean fislocked = row.getBoolean("islocked");
            Boolean fisforbidden = row.getBoolean("isforbidden");
            // The "_id" suffix reads the raw id of the referenced disabling user rather than the
            // referenced object.
            Long fuserdisablerid = row.getLong("userdisablerid_id");
            Object fuserdisabletime = row.get("userdisabletime");

            user = new User(fid, truename, fnumber, fphone, femail, fusername);

            // The name is read as a localized value only on request, because the plain truename
            // above already holds a single string.
            if (includeFtruenameLv) {
                OrmLocaleValue truenameLV = (OrmLocaleValue) row.get("name");
                user.setFtruenameLv(truenameLV);
            }

            user.setFgender(fgender);
            user.setFavatar(favatar);

            // Lock and forbid flags become "1" or "0" strings; a null flag counts as false, so a
            // missing value reads "0".
            user.setFislocked(null != fislocked && fislocked ? "1" : "0");
            user.setFisforbidden(null != fisforbidden && fisforbidden ? "1" : "0");

            user.setFuserdisablerid(fuserdisablerid);
            Timestamp timestamp = null;
            // Any value that is not a Timestamp, including null, leaves the disable time null.
            if (fuserdisabletime instanceof Timestamp) {
                timestamp = (Timestamp)fuserdisabletime;
            }
            user.setFuserdisabletime(timestamp);

            list.add(user);
        }
        return list;
    }



    /**
     * Map keys are the ids of the disabling users, not of the disabled ones, so callers look up a
     * name with user.getFuserdisablerid(); users with no disabler contribute no id.
     */
    public static Map<Long, String> getForbiddeName(Collection<User> users) {
        Set<Long> ids = new HashSet<Long>();
        Map<Long, String> hashMap = new HashMap<>(null == users ? 0 : users.size());
        if (CollectionUtils.isEmpty(users)) {
                return hashMap;
        }
        for (User user : users) {
            if(user.getFuserdisablerid() != null)
                ids.add(user.getFuserdisablerid());
        }
        // Example: two users both disabled by user 7 give ids {7}, one query row, and a result of
        // {7 → that user's name}.
        DynamicObjectCollection userColl = QueryServiceHelper.query("bos_user", "id, name", new QFilter[]{new QFilter("id", "in", ids)});
        if (userColl != null && !userColl.isEmpty()) {
            for (DynamicObject user : userColl) {
                String name = user.getString("name");
                // Blank names are stored as "", so a disabler that was found always maps to a
                // non-null string.
                if (StringUtils.isBlank(name)) {
                    name = "";
                }
                // The id is read as a Long, which matches the Long ids used in the filter.
                hashMap.put(user.getLong("id"), name);
            }
        }
        return hashMap;
    }

    /**
     * 根据userid列表，每次从db取userid的子列表大小，请注意外围调用接口  {@link #getUserInfoMapByIds(java.util.Set, java.lang.String)}
     * @param userIdSet 用户id集合，请保证需要查询的userid集合大小不超过mysql的in的上线，可以使用 ListUtil.averageAssign(List<Long> idsList, int
     * m{@link  kd.bos.permission.cache.util.SqlUtil#getBatchCount(int, int)})
     * @param langStr 指定的语言，如：zh_CN，建议用 RequestContext.get().getLang().toString() 获得
     * @return 用户信息key=id、value=用户信息 的map
     */
    public static Map<Long, User> getUserInfoMapByIds(Set<Long> userIdSet, String langStr) {
        // Same as the three-argument overload without the localized name value.
        return getUserInfoMapByIds(userIdSet, langStr, false);
    }

    /**
     * 根据userid列表，每次从db取userid的子列表大小，请注意外围调用接口  {@link #getUserInfoMapByIds(java.util.Set, java.lang.String)}
     * @param userIdSet 用户id集合，请保证需要查询的userid集合大小不超过mysql的in的上线，可以使用 ListUtil.averageAssign(List<Long> idsList, int
     * m{@link  kd.bos.permission.cache.util.SqlUtil#getBatchCount(int, int)})
     * @param langStr 指定的语言，如：zh_CN，建议用 RequestContext.get().getLang().toString() 获得
     * @param includeFtruenameLv 是否包含ftruename多语言的value
     * @return 用户信息key=id、value=用户信息 的map
     */
    public static Map<Long, User> getUserInfoMapByIds(Set<Long> userIdSet, String langStr, boolean includeFtruenameLv) {
        if (CollectionUtils.isEmpty(userIdSet)) {
            return new HashMap<>(0);
        }

        // The whole set goes into one query; unlike getUserListBySet there is no batching here, so
        // the caller keeps the set within the IN limit.
        List<User> userInfoByIds = getUserInfoByIds(userIdSet, includeFtruenameLv);
        if (CollectionUtils.isEmpty(userInfoByIds)) {
            return new HashMap<>(0);
        }

        // Keyed by user id; if the list held one id twice, the merge function keeps the later
        // User, so toMap never throws on a duplicate key.
        return userInfoByIds.stream()
            .collect(Collectors.toMap(User::getFid, Function.identity(), (key1, key2) -> key2));
    }

    /**
     * 包含人员的岗位多语数据
     * @param userIdSet 用户id使
     * @param langStr    指定的语言，如：zh_CN，建议用 RequestContext.get().getLang().toString() 获得
     * @return
     */
    public static Map<Long, User> getUserPositionInfoMapByIds(Set<Long> userIdSet, String langStr) {
        // A null or empty set returns an empty map without querying.
        if (CollectionUtils.isEmpty(userIdSet)) {
            return new HashMap<>(1);
        }
        // Ids are Longs, so they are joined into the IN list as plain digits, e.g. {3, 5} becomes
        // "3,5".
        List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
        String userIdStr = String.join(",", userIdList);
        StringBuilder sb=new StringBuilder();
        sb.append("select a.fid, a.fdptid, a.fposition aposition, b.fposition bposition, a.fentryid positionEntryId, a.fispartjob");
        sb.append(" from t_sec_userposition a ");
        // The left join on entry id and locale keeps every position row even when no translation
        // exists for langStr; the locale is the only bound parameter.
        sb.append(" left join t_sec_userposition_l b on a.fentryid = b.fentryid and b.flocaleid=?");
        sb.append(" where a.fid in (").append(userIdStr).append(")");
        Object[] params=new Object[]{ langStr };
        return DB.query(DBRoute.base,sb.toString(),params,new ResultSetHandler<Map<Long, User>>() {
            @Override
            public Map<Long, User> handle(ResultSet rs) throws Exception {
                // Users without any position row are absent from the map.
                Map<Long, User> map=new HashMap<>(userIdList.size());

                User user = null;
                while(rs.next()) {
                    // JDBC getLong returns 0 for SQL NULL, so a missing department comes back as 0
                    // rather than null.
                    Long fid = rs.getLong("fid");
                    Long fdptid = rs.getLong("fdptid");
                    String aposition = rs.getString("aposition");
                    String bposition = rs.getString("bposition");

                    // The translated position is used only when it has non-blank text; e.g. a
                    // bposition of "  " falls back to aposition.
                    user = new User(
                        fid,
                        fdptid,
                        // 有可能人员岗位对应的多语数据没维护，所以采用有效的数据
                        !StringUtils.isEmpty(bposition) && !StringUtils.isEmpty(bposition.trim()) ? bposition : aposition
                    );
                    Long positionEntryId = rs.getLong("positionEntryId");
                    user.setPositionEntryId(positionEntryId);
                    String fispartjob = rs.getString("fispartjob");
                    user.setFispartjob(fispartjob);
                    // A user with several positions yields several rows, and each put replaces the
                    // previous one, so the map holds whichever row the database returned last,
                    // part-time or not.
                    map.put(fid, user);
                }
                return map;
            }
        });
    }

    /**
     * 获取用户【当前】岗位和部门，岗位取当前语言
     * @param userIdSet 用户id使,必须关注可能的存在id多时，并发自己shard
     * @param langStr    指定的语言，如：zh_CN，建议用 RequestContext.get().getLang().toString() 获得
     * @return
     */
    public static Map<Long, User> getUPIFullJobMapByIds(Set<Long> userIdSet, String langStr) {
        // Empty or null input short-circuits with an empty map.
        if (CollectionUtils.isEmpty(userIdSet)) {
            return new HashMap<>(1);
        }
        int size = userIdSet.size();
        Map<Long, User> map = new HashMap<>(size);
        try {
            // Batches here use the CONST_200 bound, not the IN-query bound used for profile loads.
            int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
            List<Long> idList = new ArrayList<>(userIdSet);
            List<List<Long>> listAvg = ListUtil.averageAssign(idList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<Long> idSchemes = listAvg.get(i);

                // Ids are distinct across batches, so putAll never overwrites a user that came
                // from another batch.
                Map<Long, User> part = doGetUPIFullJobMapByIds(idSchemes, langStr);
                map.putAll(part);
            }
            return map;
        } catch (Exception e) {
            logger.warn("UserHelper_getUPIFullJobMapByIds_error", e);
            return new HashMap<>(1);
        }
    }

    /**
     * 获取用户【当前】岗位和部门，岗位取当前语言
     * @param idSchemes 用户id使
     * @param langStr    指定的语言，如：zh_CN，建议用 RequestContext.get().getLang().toString() 获得
     * @return
     */
    private static Map<Long, User> doGetUPIFullJobMapByIds(List<Long> idSchemes, String langStr) {
        // Has the same query shape as getUserPositionInfoMapByIds, narrowed to the user's main
        // job.
        try {
            List<String> userIdList = idSchemes.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            StringBuilder sb=new StringBuilder();
            sb.append("select a.fid, a.fdptid, a.fposition aposition, b.fposition bposition, a.fentryid positionEntryId, a.fispartjob");
            sb.append(" from t_sec_userposition a ");
            sb.append(" left join t_sec_userposition_l b on a.fentryid = b.fentryid and b.flocaleid=?");
            sb.append(" where a.fid in (").append(userIdStr).append(")");
            // Keeps rows that are not part-time ('0') or that have no department; this is what
            // limits the result to the current job rather than every position.
            sb.append(" and (a.fispartjob = '0' or a.fdptid is null)");
            Object[] params=new Object[]{ langStr };
            return DB.query(DBRoute.base,sb.toString(),params,new ResultSetHandler<Map<Long, User>>() {
                @Override
                public Map<Long, User> handle(ResultSet rs) throws Exception {
                    Map<Long, User> map=new HashMap<>(userIdList.size());

                    User user = null;
                    while(rs.next()) {
                        Long fid = rs.getLong("fid");
                        Long fdptid = rs.getLong("fdptid");
                        String aposition = rs.getString("aposition");
                        String bposition = rs.getString("bposition");

                        user = new User(
                            fid,
                            fdptid,
                            // 有可能人员岗位对应的多语数据没维护，所以采用有效的数据
                            !StringUtils.isEmpty(bposition) && !StringUtils.isEmpty(bposition.trim()) ? bposition : aposition
                        );
                        Long positionEntryId = rs.getLong("positionEntryId");
                        user.setPositionEntryId(positionEntryId);
                        String fispartjob = rs.getString("fispartjob");
                        user.setFispartjob(fispartjob);
                        // If a user still has several matching rows, the last row read replaces
                        // the earlier ones.
                        map.put(fid, user);
                    }
                    return map;
                }
            });
        } catch (Exception e) {
            // The cause is logged here and replaced by a business exception with code "0", which
            // getUPIFullJobMapByIds catches.
            logger.warn("UserHelper_doGetUPIFullJobMapByIds_error.", e);
            throw new KDBizException(new ErrorCode("0", "UserHelper_doGetUPIFullJobMapByIds_error."), new Object[0]);
        }
    }

    /**
     * Map keys are the primary-key objects returned by the loader; values carry only the listed
     * properties, including the usertypes collection that getUserTypesStr reads.
     */
    public static Map<Object, DynamicObject> getUserDynMap(Set<Long> userIdSet) {
        try {
            // A null set throws here, and the outer catch turns that into an empty map.
            int size = userIdSet.size();
            if(0 == size)
                return new HashMap<>(0);

            Map<Object, DynamicObject> map = new HashMap<>(size);
            int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
            List<Long> idList = new ArrayList<>(userIdSet);
            List<List<Long>> listAvg = ListUtil.averageAssign(idList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                try {
                    List<Long> idSchemes = listAvg.get(i);
                    QFilter uFilter = new QFilter("id", "in", idSchemes);
                    // "usertypes.name" pulls the type names along with the user, so
                    // getUserTypesStr can read them from these objects.
                    Map<Object, DynamicObject> part = BusinessDataServiceHelper.loadFromCache("bos_user", "email,  enable, masterid, name, number, phone, usertypes.name", new QFilter[]{uFilter});
                    map.putAll(part);
                } catch (Exception e) {
                    logger.warn("UserHelper_getUserDynMap_call_error.", e);
                    // The rethrown KDBizException is caught by the outer handler, so one failed
                    // batch discards all batches and yields an empty map.
                    throw new KDBizException(new ErrorCode("0", "UserHelper_getUserDynMap_call_error."), new Object[0]);
                }
            }
            return map;
        } catch (Exception e) {
            logger.warn("UserHelper_getUserDynMap_error", e);
            return new HashMap<>(0);
        }
    }

    /**
     * Expects a user loaded with usertypes, such as one from getUserDynMap; each entry's
     * fbasedataid reference gives a localized name, and the names are joined with a full-width
     * semicolon, e.g. two types give "A；B".
     */
    public static String getUserTypesStr(DynamicObject user) {
        DynamicObjectCollection usertypesDoc = user.getDynamicObjectCollection("usertypes");
        if(!CollectionUtils.isEmpty(usertypesDoc)) {
            return usertypesDoc.stream()
                .map(x -> x.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue())
                .collect(Collectors.joining("；"));
        }
        // A user with no types gives an empty string, never null.
        return "";
    }

    /**
     * Returns, per user id, the set of type ids taken from each usertypes entry's fbasedataid_id.
     */
    public static Map<Long, Set<String>> getUserTypeMap(Set<Long> userIdSet) {
        if(null == userIdSet || userIdSet.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Object, DynamicObject> doc = BusinessDataServiceHelper.loadFromCache("bos_user", "usertypes", new QFilter[]{new QFilter("id", "in", userIdSet)});
        if(null == doc || doc.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, Set<String>> map = new HashMap<>(doc.size());
        for(Map.Entry<Object, DynamicObject> dd : doc.entrySet()) {
            Object userIdObj = dd.getKey();
            DynamicObject value = dd.getValue();
            // Null keys or values are skipped; ids that did not load are absent, whereas users
            // that loaded with no types get an empty set.
            if(null==userIdObj || null==value) {
                continue;
            }
            Long userId = (Long)userIdObj;
            // 当前用户的所有type id
            DynamicObjectCollection usertypesDoc = value.getDynamicObjectCollection("usertypes");
            if(CollectionUtils.isEmpty(usertypesDoc)) {
                map.put(userId, new HashSet<>(0));
                continue;
            }
            // Type ids stay strings, and duplicates collapse in the set.
            Set<String> fbasedataidId = usertypesDoc.stream().map(x -> x.getString("fbasedataid_id")).collect(Collectors.toSet());
            map.put(userId, fbasedataidId);
        }
        return map;

    }



    /**
     * 获取指定组织、包含下级组织的全部用户角色id
     * @param userId 用户id
     * @param dimType 维度类型
     * @param dimIdList 维度id列表
     * @param includeSub 是否包含下级
     * @param orgView 组织视图id：查询维度为OrgDim且是多组织时，该参数才有效
     * @return
     */
    public static Set<String> getCommRoleIds(Long userId, String dimType, List<Long> dimIdList, String includeSub, String orgView) {
        // Parameters go to PermRoleHelper.getCommRoleInfoMap by key; getJustCommRoleIdSetByUserId
        // builds the same kind of map with fewer keys.
        Map<String, Object> commParam = new HashMap<>(8);
        commParam.put("queryType", "getRoleIdSet");
        commParam.put("userId", userId);
        // The dimension type is sent only when IsoDimHelper.addDimTypeFilter accepts it; otherwise
        // an empty list goes in its place.
        commParam.put("dimTypeList", IsoDimHelper.addDimTypeFilter(dimType) ? Collections.singletonList(dimType) : new ArrayList<>(1));
        // Null or empty dimension ids become an empty list rather than null.
        commParam.put("dimIdList", null!=dimIdList && !dimIdList.isEmpty() ? dimIdList : new ArrayList<>(1));
        commParam.put("includeSub", includeSub);
        commParam.put("orgView", orgView);
        commParam.put("enable", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        // The org-structure flag is added only when dimType is non-empty,
        // IsoDimHelper.checkOrgDimMulti accepts it and orgView is non-empty, which matches the doc
        // note that orgView matters only in that case.
        if(StringUtils.isNotEmpty(dimType) && IsoDimHelper.checkOrgDimMulti(dimType) && StringUtils.isNotEmpty(orgView)) {
            // 是用户所属组织分组，且多组织
            commParam.put("selectTOrgStructure", "1");
        }
        commParam.put("selectTPermRole", "1");
        Map<String, Object> curOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        // A missing answer map and a missing set both return an empty set, so callers never get
        // null from this method.
        if(CollectionUtils.isEmpty(curOrgDimCommMap)) {
            return new HashSet<>(1);
        }
        // Unchecked cast: the answer map must hold a Set<String> under "roleIdSet".
        Set<String> roleIdSet = (Set<String>)curOrgDimCommMap.get("roleIdSet");
        if(CollectionUtils.isEmpty(roleIdSet)) {
            return new HashSet<>(1);
        }
        return roleIdSet;
    }

    /**
     * 某个userId有权限的已启用的通用角色id列表，只包含通用角色-用户、通用角色-用户组-用户的关系中关联的已启用的通用角色，不包含业务角色
     * @param userId
     * @return
     */
    public static Set<String> getJustCommRoleIdSetByUserId(Long userId) {
        Set<String> resultSet = new HashSet<>(8);
        try {
            // Results are cached per user id as a JSON string under the cache type that CacheMrg
            // provides.
            String cacheType = CacheMrg.getType4UserOwnJustCommRoleIds();
            String cacheKey = String.valueOf(userId);
            String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
            // Any non-empty cached string is returned without a query; the set comes back from
            // JSON as a raw Set.
            if(StringUtils.isNotEmpty(cachedStr)) {
                resultSet = SerializationUtils.fromJsonString(cachedStr, Set.class);
                return resultSet;
            }
            // Unlike getCommRoleIds, no dimension, org view, sub-org or user-group keys are sent.
            Map<String, Object> commParam = new HashMap<>(8);
            commParam.put("queryType", "getRoleIdSet");
            commParam.put("userId", userId);
            commParam.put("enable", "1");
            commParam.put("selectTPermRole", "1");
            Map<String, Object> curOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);
            // An empty answer is not cached, so the next call queries again.
            if(CollectionUtils.isEmpty(curOrgDimCommMap)) {
                return new HashSet<>(1);
            }
            resultSet = (Set<String>)curOrgDimCommMap.get("roleIdSet");
            // Written back as JSON so later calls for this user take the cache branch above.
            CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(resultSet));
            return resultSet;
        } catch (Exception e) {
            logger.warn("UserHelper.getJustCommRoleIdSetByUserId,只包含通用角色-用户、通用角色-用户组-用户的关系中关联的已启用的通用角色"
                + "，不包含业务角色， 接口异常", e);
            // On failure this returns resultSet, which is the empty set from the start unless the
            // failure came after the role set was read.
            return resultSet;
        }

    }

    /**
     * 获取自己某些条件下通用角色最小的有效时间
     * @param userId 用户id
     * @param dimType 维度类型
     * @param dimIdList 维度id列表
     * @param includeSub 是否包含下级
     * @return
     */
    public static Date getCommRoleMinStartTimeByUserId(Long userId, String dimType, List<Long> dimIdList, String includeSub) {
        // userId and the optional dimType and includeSub are bound as parameters; dimension ids
        // are written into the SQL text.
        List<Object> paramList = new ArrayList<>(6);
        StringBuilder sb = new StringBuilder();
        // MIN over matching rows; with no match the aggregate still returns one row with NULL,
        // which becomes a null Date below.
        sb.append("select min(ur.fstarttime) min_starttime");
        sb.append(" from t_perm_role r inner join t_perm_userrole ur on r.fid=ur.froleid");
        sb.append(" where ur.fuserid=?");
        paramList.add(userId);

        if(!CollectionUtils.isEmpty(dimIdList)) {
            List<String> dimIds = dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
            // Ids are joined with "','" and wrapped in quotes, e.g. [10, 20] gives " and ur.forgid
            // in ('10','20')".
            String dimIdsStr = String.join("','", dimIds);
            sb.append(" and ur.forgid in ('").append(dimIdsStr).append("')");
        }

        // Each optional clause is appended only for a non-empty value, and its parameter is added
        // in the same order as its "?".
        if(StringUtils.isNotEmpty(dimType)) {
            sb.append(" and ur.fdimtype = ?");
            paramList.add(dimType);
        }

        if(StringUtils.isNotEmpty(includeSub)) {
            sb.append(" and ur.fisincludesuborg = ? ");
            paramList.add(includeSub);
        }
        // Only enabled roles and assignments whose start is still ahead count, so the result is
        // the earliest upcoming start, or null if there is none.
        sb.append(" and r.fenable = '1' and  now() < ur.fstarttime ");
        return DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Date>(){
            @Override
            public Date handle(ResultSet rs) throws Exception {
                Date minStartTime = null;
                if(rs.next()) {
                    String min_starttime = rs.getString("min_starttime");
                    // yyyy-MM-dd HH:mm:ss SSSSSS对于mysql而言，如果只写 yyyy-MM-dd HH:mm:ss，也可以保存大于这个时间的时间，比如1.111111的格式
                    minStartTime = StringUtils.isEmpty(min_starttime) ? null : DateUtil.toDate(min_starttime.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                }
                return minStartTime;
            }
        });
    }

    /**
     * 获取自己某些条件下通用角色最小的结束时间
     * @param userId 用户id
     * @param dimType 维度类型
     * @param dimIdList 维度id列表
     * @param includeSub 是否包含下级
     * @return
     */
    public static Date getCommRoleMinEndTimeByUserId(Long userId, String dimType, List<Long> dimIdList, String includeSub) {

        // Same query shape as the start-time method, applied to fendtime.
        List<Object> paramList = new ArrayList<>(6);

        StringBuilder sb = new StringBuilder();
        sb.append("select min(ur.fendtime) min_endtime");
        sb.append(" from t_perm_role r inner join t_perm_userrole ur on r.fid=ur.froleid");
        sb.append(" where ur.fuserid=?");
        paramList.add(userId);

        if(!CollectionUtils.isEmpty(dimIdList)) {
            List<String> dimIds = dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdsStr = String.join("','", dimIds);
            sb.append(" and ur.forgid in ('").append(dimIdsStr).append("')");
        }

        if(StringUtils.isNotEmpty(dimType)) {
            sb.append(" and ur.fdimtype = ?");
            paramList.add(dimType);
        }

        if(StringUtils.isNotEmpty(includeSub)) {
            sb.append(" and ur.fisincludesuborg = ? ");
            paramList.add(includeSub);
        }
        // Assignments that have already ended are excluded, so the result is the earliest end
        // still ahead.
        sb.append(" and r.fenable = '1' and now() < ur.fendtime ");
        return DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Date>(){
            @Override
            public Date handle(ResultSet rs) throws Exception {
                Date minEndDate = null;
                // 小于当前时间的才是无效的，大于当前时间，则是有效的
                while(rs.next()) {
                    String min_endtime = rs.getString("min_endtime");
                    // yyyy-MM-dd HH:mm:ss SSSSSS对于mysql而言，如果只写 yyyy-MM-dd HH:mm:ss，也可以保存大于这个时间的时间，比如1.111111的格式
                    minEndDate = StringUtils.isEmpty(min_endtime) ? null : DateUtil.toDate(min_endtime.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                }
                return minEndDate;
            }
        });
    }

    /**
     * 查询所有用户的id列表
     *
     * @param fenable
     * @param notInSet
     * @return
     */
    public static Set<Long> getUserIdSet(String fenable, Set<Long> notInSet) {
        StringBuilder sql = new StringBuilder();
        // "1=1" lets every optional condition start with " and", whichever conditions are present.
        sql.append("select fid from t_sec_user where 1=1");
        List<Object> paramList = new ArrayList<>(8);

        // An empty fenable adds no enable filter, so users of every state are returned.
        if(StringUtils.isNotEmpty(fenable)) {
            sql.append(" and fenable = ?");
            paramList.add(fenable);
        }
        if(null != notInSet && notInSet.size() > 0) {
            List<String> notInList = notInSet.stream().map(String::valueOf).collect(Collectors.toList());
            String notInStr = String.join(",", notInList);
            // Excluded ids are written in as plain numbers; a null or empty set adds no clause.
            sql.append(" and fid not in (").append(notInStr).append(')');
        }
        return DB.query(DBRoute.base, sql.toString(), paramList.toArray(new Object[paramList.size()]), resultSet -> {
                Set<Long> allUsersId = new HashSet<>(128);
                while (resultSet.next()) {
                    allUsersId.add(resultSet.getLong("fid"));
                }
                return allUsersId;
           }
        );
    }

    /**
     * Uses the same filters as getUserIdSet but returns the count, or 0 if the query returns no
     * row.
     */
    public static Long getUserCount(String fenable, Set<Long> notInSet) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(*) num from t_sec_user where 1=1");
        List<Object> paramList = new ArrayList<>(8);

        if(StringUtils.isNotEmpty(fenable)) {
            sql.append(" and fenable = ?");
            paramList.add(fenable);
        }
        if(null != notInSet && notInSet.size() > 0) {
            List<String> notInList = notInSet.stream().map(String::valueOf).collect(Collectors.toList());
            String notInStr = String.join(",", notInList);
            sql.append(" and fid not in (").append(notInStr).append(')');
        }
        return DB.query(DBRoute.base, sql.toString(), paramList.toArray(new Object[paramList.size()]), rs -> {
                if (rs.next()) {
                    return rs.getLong("num");
                }
                return 0L;
            }
        );
    }


    /**
     * Resets passwords for the users in the map and reports a result that combines the skip tips
     * and the per-user errors.
     */
    public static PermResult resetPssw(Map<Long, User> userInfoMap) {
        try {
            if(null == userInfoMap || userInfoMap.isEmpty()) {
                return PermResult.fail("userInfoMap is empty");
            }

            // Works on a copy, so iterator removals never touch the caller's map, which is read
            // again later for the names of failed and successful users.
            Map<Long, User> newMap = new HashMap<>(userInfoMap);
            StringBuilder sbErrorMsg = new StringBuilder();
            StringBuilder sbTipMsg = new StringBuilder();

            Iterator<Map.Entry<Long, User>> iterator = newMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, User> userInfo = iterator.next();
                User value = userInfo.getValue();

                // Null entries are dropped without any tip or error line.
                if(null == value) {
                    iterator.remove();
                    continue;
                }
                String truename = value.getFtruename();
                String number = value.getFnumber();
                // The "truename number" text fills the tip message for users that are skipped.
                String userinfoStr = new StringBuilder(truename)
                    .append(" ").append(number).toString();

                String fphone = value.getFphone();
                String femail = value.getFemail();

                // A user with neither phone nor email gets a tip line and is removed before the
                // reset, so only users with at least one contact reach changePsw.
                if(StringUtils.isEmpty(fphone) && StringUtils.isEmpty(femail)) {
                    sbTipMsg.append("\n");
                    sbTipMsg.append(ResManager.getKDString("UserHelper_3",
                        "bos-permission-cache", new Object[] { userinfoStr }));
                    iterator.remove();
                }
            }

            Set<Long> userIdSet = newMap.keySet();
            // Each UserParam carries only the id; changePsw reports back through the same objects,
            // which are read below.
            List<UserParam> updateUsers = userIdSet.stream().map(userId -> {
                UserParam userParam = new UserParam();
                userParam.setId(userId);
                return userParam;
            }).collect(Collectors.toList());

            // 可能服务端抛异常
            UserServiceHelper.changePsw(updateUsers);

            Set<Long> successUserIdSet = new HashSet<>(8);
            Map<Long, String> errorMsgMap = new HashMap<>(8);
            // Splits results by the isSuccess flag set by the service; failed ids keep their
            // message.
            for(UserParam updateUser : updateUsers) {
                boolean success = updateUser.isSuccess();
                if(!success) {
                    errorMsgMap.put(updateUser.getId(), updateUser.getMsg());
                    continue;
                }
                successUserIdSet.add(updateUser.getId());
            }

            for(Map.Entry<Long, String> errorMsg : errorMsgMap.entrySet()) {
                Long uId = errorMsg.getKey();
                // Names for error lines come from the caller's original map, since failed users
                // are still in it.
                User user = userInfoMap.get(uId);
                if(null == user) {
                    continue;
                }
                sbErrorMsg.append("\n");
                sbErrorMsg.append(user.getFtruename()).append(" ")
                    .append(user.getFnumber()).append("：").append(errorMsg.getValue());
            }
            // successUserIdSet is never null here, so the check reduces to "not empty".
            boolean existSuccess = null != successUserIdSet && !successUserIdSet.isEmpty();

            // Caches are cleared before sessions are removed, and both happen only for users whose
            // reset succeeded.
            if(existSuccess) {
                for(Long successUserId : successUserIdSet) {
                    User user = userInfoMap.get(successUserId);
                    if(null == user) {
                        continue;
                    }
                    removePasswordCache(
                        user.getFusername(), user.getFphone(), user.getFemail(), String.valueOf(successUserId));
                }
                // The logout text gets the current date string and the operator's user name from
                // the request context.
                String date = DateUtils.getDate();
                String userName = RequestContext.get().getUserName();
                String logOutDesc = String.format(ResManager.loadKDString("您的账号已于%1$s被管理员%2$s重置密码，被迫下线。如需帮助，请联系您的系统管理员。",
                    "UserHelper_0", "bos-permission-cache", new Object[0]), date, userName);
                // The PermResult of removeSessionByUserId is not inspected, so a failed logout
                // does not change this method's result.
                removeSessionByUserId(successUserIdSet, logOutDesc);
            }

            // No errors give code 0 with any tip text, possibly empty; errors plus at least one
            // success give code 1 with the error lines; errors only give a failure. Example: three
            // users, one failed and two reset, give code 1 with one error line.
            if(sbErrorMsg.length() == 0) {
                return new PermResult(0, sbTipMsg.toString(), null);
            }

            if(existSuccess) {
                return new PermResult(1, sbErrorMsg.toString(), null);
            }
            return PermResult.fail(sbErrorMsg.toString());

        } catch (Exception e) {
            // Any exception, including one from changePsw, becomes a failure carrying the
            // exception message.
            logger.warn("UserHelper.resetPssw error", e);
            return PermResult.fail(e.getMessage());
        }
    }

    // 清理用户的登录密码/锁定缓存
    private static void removePasswordCache(String fusername, String fphone, String femail, String userId) {
        // The wrong-password count for the web client is cleared on the account of the current
        // request.
        Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        StrategeUtils.clearPasswordWrongTimes(currentCenter, userId, LoginClientEnum.WEB.toString());
        StrategeUtils.clearChangePswTimesCache(userId);

        // Local password caches are keyed by a login identifier followed by this suffix, so the
        // username, phone and email keys are all removed.
        String loginPassword = "s_login_password";
        LocalCacheUtils.remove(fusername + loginPassword);
        LocalCacheUtils.remove(fphone + loginPassword);
        LocalCacheUtils.remove(femail + loginPassword);
    }

    // 下线用户
    public static PermResult removeSessionByUserId(Set<Long> userIdSet, String logOutDesc) {
        try {
            // A null or empty set returns a failure without calling the session service.
            if(null == userIdSet || userIdSet.isEmpty()) {
                return PermResult.fail("userIdSet is empty");
            }
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            // A new service instance is created per call, and ids are passed as strings.
            SessionComService service = new SessionComServiceImpl();
            boolean ok = service.removeSessionByUserId(userIdList, logOutDesc, false);

            if(ok) {
                return PermResult.ok();
            }
            return PermResult.fail("removeSessionByUserId fail");

        } catch (Exception e) {
            logger.warn("UserHelper.removeSessionByUserId error", e);
            return PermResult.fail(e.getMessage());
        }
    }

    /**
     * Returns the ids of the user groups the user belongs to, read on the permission route; a user
     * in no group gives an empty set.
     */
    public static Set<Long> getUsrGrpId(Long userId) {
        List<Object> paramList = new ArrayList<>(6);
        StringBuilder sb = new StringBuilder();
        sb.append("select fusergroupid");
        sb.append(" from t_sec_usergroupstaff");
        sb.append(" where fuserid = ? ");
        paramList.add(userId);
        return DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]),
            new ResultSetHandler<Set<Long>>(){
                @Override
                public Set<Long> handle(ResultSet rs) throws Exception {

                    Set<Long> set = new HashSet<>(8);

                    while(rs.next()) {
                        set.add(rs.getLong("fusergroupid"));
                    }
                    return set;
            }
        });
    }

    /**
     * 字段权限方案id对应的授权用户set的map
     * @param fpdIdSet
     * @return
     */
    public static Map<Long, Set<UserFieldPermScheme>> getFpsUserMap(Set<Long> fpdIdSet) {
        // No scheme ids give an empty map without a query.
        if (null == fpdIdSet || fpdIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<Long, Set<UserFieldPermScheme>> map = new HashMap<>(8);
        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append(" select a.fuserid, a.ffieldpermschemeid, b.fnumber fpsNumber, c.fnumber userNum, c.ftruename cName, cL.ftruename cLName  ");
        sb.append("  from t_perm_userfieldscheme a ");
        sb.append(" inner join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid ");
        sb.append(" inner join t_sec_user c on c.fid = a.fuserid ");
        // Inner joins: a grant appears only when its scheme, its user and a user-locale row for
        // the request language all exist.
        sb.append(" inner join t_sec_user_l cL on cL.fid = c.fid and cL.flocaleid=? ");

        Set<String> collect = fpdIdSet.stream().map(String::valueOf).collect(Collectors.toSet());
        String fpdIdSetStr = String.join(",", collect);

        sb.append(" where a.ffieldpermschemeid in (").append(fpdIdSetStr).append(")");
        // The only bound parameter is the request language name, used for cL.flocaleid.
        paramList.add(RequestContext.get().getLang().name());

        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet dataSet = DB.queryDataSet("PermRoleHelper.getFpsComRoleIdSetMap", DBRoute.basedata, sb.toString(),
            paramList.toArray(new Object[paramList.size()]))) {

            UserFieldPermScheme one = null;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                one = new UserFieldPermScheme();
                one.setUserId(row.getLong("fuserid"));
                one.setUserNumber(row.getString("userNum"));

                String cName = row.getString("cName");
                String cLName = row.getString("cLName");
                // The localized name is used when present; otherwise the base truename fills in.
                one.setUserName(StringUtils.isEmpty(cLName) ? cName : cLName);

                one.setNumber(row.getString("fpsNumber"));

                // Rows are grouped by scheme id, and each row adds a new object to its scheme's
                // set.
                map.computeIfAbsent(row.getLong("ffieldpermschemeid"), k -> new HashSet<>(8)).add(one);
            }
        }
        return map;
    }

    /**
     * 根据用户id列表，批量查询授权用户信息
     */
    public static Map<Long, Set<UserFieldPermScheme>> getFpsSetMap(Set<Long> userIdSet) {
        // A null or empty set returns an empty map without a query.
        if(null == userIdSet || userIdSet.isEmpty()){
            return new HashMap<>(1);
        }
        String userIdSetStr = userIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fuserid, a.ffieldpermschemeid, a.fappid, a.fentnum, a.fdimtype, a.fdimid, a.fincludesub, b.fsensitive");
        sb.append(" from t_perm_userfieldscheme a");
        // The left join keeps grants whose scheme row is missing; their sensitive flag then reads
        // null.
        sb.append(" left join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid");

        sb.append(" where a.fuserid in (").append(userIdSetStr).append(") ");

        // No bound parameters are used; the user ids are written into the SQL text.
        return DB.query(DBRoute.base, sb.toString(), new ResultSetHandler<Map<Long, Set<UserFieldPermScheme>>>(){
            @Override
            public Map<Long, Set<UserFieldPermScheme>> handle(ResultSet rs) throws Exception {
                Map<Long, Set<UserFieldPermScheme>> map = new HashMap<>(8);

                UserFieldPermScheme one = null;
                while(rs.next()) {
                    Long fuserid = rs.getLong("fuserid");
                    one = new UserFieldPermScheme();
                    one.setUserId(fuserid);
                    one.setId(rs.getLong("ffieldpermschemeid"));
                    one.setAppId(rs.getString("fappid"));
                    one.setEntityNumber(rs.getString("fentnum"));
                    one.setDimType(rs.getString("fdimtype"));
                    // A NULL dimension id reads as 0.
                    one.setDimId(rs.getLong("fdimid"));
                    one.setIncludeSub(rs.getString("fincludesub"));
                    one.setSensitive(rs.getString("fsensitive"));

                    // Grants are grouped by user id; users with no grant are absent from the map.
                    map.computeIfAbsent(fuserid, k -> new HashSet<>())
                        .add(one);
                }
                return map;
            }
        });
    }

    /**
     * The whole set lives under the single fixed key "ids" as JSON; when nothing is cached, a new
     * empty set is returned.
     */
    public static Set<String> getEditingPermUserId() {
        String type = CacheMrg.getType4EditingPermUserId();
        String key = "ids";

        String str = CacheMrg.getCache(type, key);

        if(StringUtils.isNotEmpty(str)) {
            return SerializationUtils.fromJsonString(str, Set.class);
        }
        return new HashSet<>(1);
    }

    public static void addEditingPermUserId(List<String> userIds) {
        // A null list is treated as empty, so the call just rewrites the current set.
        if(null == userIds) {
            userIds = new ArrayList<>(1);
        }
        // Read, add and write back: the merged set replaces the stored value as a whole.
        Set<String> collect = getEditingPermUserId();
        collect.addAll(new HashSet<>(userIds));

        String type = CacheMrg.getType4EditingPermUserId();
        String key = "ids";

        CacheMrg.putCache(type, key, SerializationUtils.toJsonString(collect));
    }

    public static void delEditingPermUserId(List<String> delUserIds) {
        if(null == delUserIds) {
            delUserIds = new ArrayList<>(1);
        }
        Set<String> ori = getEditingPermUserId();
        // Sets.difference is a live view of ori minus the given ids; it is serialized right away,
        // while ori is unchanged.
        Set<String> leaved = Sets.difference(ori, new HashSet<>(delUserIds));

        String type = CacheMrg.getType4EditingPermUserId();
        String key = "ids";
        // Example: stored {"1","2","3"} and delUserIds ["2"] store {"1","3"}.
        CacheMrg.putCache(type, key, SerializationUtils.toJsonString(leaved));
    }

    /**
     * 根据用户id，批量查询用户是否启用
     *
     * @param userIdSet 用户id集
     * @return 用户是否有效。 true是、false否。用户不存在则不包含对应的key
     */
    public static Map<Long, Boolean> getUserEnableMap(Set<Long> userIdSet) {
        try {
            // A null set throws here, and the catch returns an empty map.
            int size = userIdSet.size();
            if (0 == size) {
                return new HashMap<>(1);
            }

            Map<Long, Boolean> map = new HashMap<>(size);
            int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
            List<Long> idList = new ArrayList<>(userIdSet);
            List<List<Long>> listAvg = ListUtil.averageAssign(idList, m);
            // Uses the same batching as getUserDynMap, one enable lookup per sublist.
            for (int i = 0; i < listAvg.size(); i++) {

                List<Long> idSchemes = listAvg.get(i);

                Map<Long, Boolean> part = doGetUserEnableMap(idSchemes);

                map.putAll(part);
            }
            return map;
        } catch (Exception e) {
            // A failed batch rethrows from doGetUserEnableMap and ends here, so the caller gets an
            // empty map instead of partial results.
            logger.warn("UserHelper_getUserEnableMap_error", e);
            return new HashMap<>(1);
        }
    }

    /**
     * 根据一组用户id，查询用户是否启用
     *
     * @param idSchemes 应当小于 m。用户id应该有效，否则可能抛出异常
     * @return 用户是否有效
     */
    private static Map<Long, Boolean> doGetUserEnableMap(List<Long> idSchemes) {
        // Loads only the enable property; entries with null values are skipped.
        try {
            QFilter uFilter = new QFilter("id", "in", idSchemes);
            Map<Object, DynamicObject> bos_userMap =
                BusinessDataServiceHelper.loadFromCache("bos_user", " enable", new QFilter[]{uFilter});

            Map<Long, Boolean> map = new HashMap<>(idSchemes.size());
            for (Map.Entry<Object, DynamicObject> partOne : bos_userMap.entrySet()) {
                DynamicObject value = partOne.getValue();
                if(null == value) {
                    continue;
                }
                // The key is cast to Long and the value taken with getBoolean, so the map only
                // holds users that loaded.
                map.put((Long)partOne.getKey(), value.getBoolean("enable"));
            }
            return map;
        } catch (Exception e) {
            logger.warn("UserHelper_doGetUserEnableMap_error.", e);
            throw new KDBizException(new ErrorCode("0", "UserHelper_doGetUserEnableMap_error."), new Object[0]);
        }
    }

    /**
     * Looks users up by id, number or name as keyType says, and groups them under that value as a
     * string; several users sharing one name land in the same set.
     */
    public static Map<String, Set<User>> getUserMap(Set<String> idOrNumberOrTrueNameSet, String keyType) {
        Map<String, Set<User>> map = new HashMap<>(8);
        List<QFilter> qFilterList = new ArrayList<>(10);
        // Only the filter matching keyType is added; for "id" every value must parse as a Long, or
        // Long.valueOf throws.
        if(null!=idOrNumberOrTrueNameSet && !idOrNumberOrTrueNameSet.isEmpty() && Objects.equals("id", keyType)) {
           qFilterList.add(new QFilter("id", "in", idOrNumberOrTrueNameSet.stream().map(Long::valueOf).collect(Collectors.toSet())));
        }
        if(null!=idOrNumberOrTrueNameSet && !idOrNumberOrTrueNameSet.isEmpty() && Objects.equals("number", keyType)) {
            qFilterList.add(new QFilter("number", "in", idOrNumberOrTrueNameSet));
        }
        if(null!=idOrNumberOrTrueNameSet && !idOrNumberOrTrueNameSet.isEmpty() && Objects.equals("name", keyType)) {
            qFilterList.add(new QFilter("name", "in", idOrNumberOrTrueNameSet));
        }

        // With no filter built (null or empty input, or another keyType), no query runs and the
        // map stays empty.
        if (qFilterList.isEmpty()) {
            return map;
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet(
            "UserHelper.getUserMap", "bos_user", "id, number, name", qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
            User one = null;
            while (ds.hasNext()) {
                Row row = ds.next();
                one = new User();
                Long id = row.getLong("id");
                String number = row.getString("number");
                String name = row.getString("name");
                one.setFid(id);
                one.setFnumber(number);
                one.setFtruename(name);

                // For "id" the row also falls through to the number check, which adds nothing
                // because keyType differs.
                if(Objects.equals("id", keyType)) {
                    map.computeIfAbsent(String.valueOf(id), k -> new HashSet<>())
                        .add(one);
                }

                if(Objects.equals("name", keyType)) {
                    map.computeIfAbsent(name, k -> new HashSet<>())
                        .add(one);
                    // continue ends the row for "name", so the number check is not reached.
                    continue;
                }
                if(Objects.equals("number", keyType)) {
                map.computeIfAbsent(number, k -> new HashSet<>())
                    .add(one);
                }
            }
        }
        return map;
    }

    /**
     * 获取筛选条件
     * @param lspFilter
     * @param isOrgBaseAdmin
     * @param externalUserType
     * @param excludeUserIdSet
     * @param excludeSelf
     * @param enableSet
     * @param forbiddenSet
     * @param userTypeNotInSet
     * @return
     */
    public static List<QFilter> getUserF7QfilterList(boolean lspFilter, Boolean isOrgBaseAdmin, String externalUserType,
        Set<Long> excludeUserIdSet, boolean excludeSelf, Set<String> enableSet, Set<String> forbiddenSet,
        Set<String> userTypeNotInSet) {
        // Builds the filters for a user picker; all returned filters are meant to apply together.
        List<QFilter> rangeFilterList = new ArrayList<>(10);
        // 去掉当前账号
        Set<Long> filterUserIds = null == excludeUserIdSet ? new HashSet<>(8) : excludeUserIdSet;
        // When excludeUserIdSet is given it is used as is, so excludeSelf adds the current user id
        // to the caller's own set.
        long currUserId = RequestContext.get().getCurrUserId();
        if(excludeSelf) {
            filterUserIds.add(currUserId);
        }
        if(kd.bos.util.CollectionUtils.isNotEmpty(filterUserIds)) {
            rangeFilterList.add(new QFilter("id", "not in", filterUserIds));
        }

        if(null != enableSet && !enableSet.isEmpty()) {
            rangeFilterList.add(new QFilter("enable", "in", enableSet));
        }

        if(null != forbiddenSet && !forbiddenSet.isEmpty()) {
            rangeFilterList.add(new QFilter("isforbidden", "in", forbiddenSet));
        }

        if(null != userTypeNotInSet && !userTypeNotInSet.isEmpty()) {
            // Users whose usertype is in the set are left out.
            rangeFilterList.add(new QFilter("usertype", "not in", userTypeNotInSet));
        }

        if(lspFilter) {
            // 管理员过滤
            ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);
            if(null != isOrgBaseAdmin) {
                lsp.setCustomParam("isOrgBaseAdmin", isOrgBaseAdmin);
            }
            if(StringUtils.isNotEmpty(externalUserType)) {
                lsp.setCustomParam("externalUserType", externalUserType);
            }
            QFilter adminChargeUsersFilter = UserUtils.getAdminChargeUsersFilter(currUserId, lsp, null);
            // A null admin filter adds nothing, leaving only the other filters.
            if(null != adminChargeUsersFilter) {
                rangeFilterList.add(adminChargeUsersFilter);
            }
        }

        return rangeFilterList;
    }

    /**
     * Returns id, number and name for the users that pass the picker filters from
     * getUserF7QfilterList.
     */
    public static Set<PermUser> getF7Users(boolean lspFilter, Boolean isOrgBaseAdmin, String externalUserType,
        Set<Long> excludeUserIdSet, boolean excludeSelf, Set<String> enableSet, Set<String> forbiddenSet,
        Set<String> userTypeNotInSet) {
        Set<PermUser> resultSet = new HashSet<>(8);

        List<QFilter> userF7Qfilter =
            getUserF7QfilterList(lspFilter, isOrgBaseAdmin, externalUserType, excludeUserIdSet, excludeSelf, enableSet,
                forbiddenSet, userTypeNotInSet);

        // With no filter at all, an empty set is returned rather than every user.
        if(null == userF7Qfilter || userF7Qfilter.isEmpty()) {
            return resultSet;
        }

        try (DataSet ds = QueryServiceHelper.queryDataSet(
            "UserHelper.getF7Users", "bos_user", "id, name, number", userF7Qfilter.toArray(userF7Qfilter.toArray(new QFilter[userF7Qfilter.size()])), "")){
            PermUser one = null;
            while (ds.hasNext()) {
                Row row = ds.next();
                // The constructor takes id, then number, then name.
                one = new PermUser(row.getLong("id"), row.getString("number"), row.getString("name"));
                resultSet.add(one);
            }
        }
        return resultSet;
    }
}
