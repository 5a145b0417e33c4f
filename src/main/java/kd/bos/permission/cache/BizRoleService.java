/*
 * Reads and maintains business roles stored as perm_bizrole, along with their links to common
 * roles, dimension objects, function permissions, disabled permissions and users, all through
 * static methods. Read methods either load the entity and map it into BizRoleInfo, or take the
 * user's business role IDs from BizRoleFunPermService and query the permission database directly.
 * Write methods check their arguments and append messages to a caller-supplied StringBuilder
 * instead of throwing. They run the save or delete inside TX.required and mark it for rollback on
 * any exception. After a successful change they clear UserHasPermDimObjCache and, when change
 * notice is enabled, the form-right caches of the affected users.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.common.util.SHAUtil;
import kd.bos.permission.model.perm.req.userrole.GetDimIdRoleIdSetMapReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Holds no instance state: every member is static, so concurrent callers share only the logger and
 * the ThreadCache entries written by getDimIdRoleIdSetMap.
 */
@SdkInternal
public class BizRoleService {

  /**
   * One key for the description field, used by the load field lists, the mapping into BizRoleInfo
   * and the writes in newBizRole and modifyBizRole, so reads and writes address the same property.
   */
  private static final String DESCRIPTION = "description";

  /**
   * Resource project passed to every ResManager.loadKDString call in this class, so all message
   * keys below resolve against the same project.
   */
  private static final String SYS_TYPE = "bos-permission-cache";

  /**
   * Codes for the KDException thrown inside the assign, disabled-permission and delete
   * transactions; each such exception is caught in its own method, where it only drives the
   * rollback branch and never reaches the caller.
   */
  private static final String ERRORCODE_1 = "BizRoleService_bizRoleAssignFuncPerm";
  private static final String ERRORCODE_2 = "BizRoleService_bizRoleDisFuncPerm";
  private static final String ERRORCODE_3 = "delBizRoleById";

  private static final Log logger = LogFactory.getLog(BizRoleService.class);

  /** 错误信息-业务角色不存在*/
  private static String getMessage() {
    // Each message getter calls loadKDString when it is invoked rather than keeping the text in a
    // static field; the second argument is the resource key and SYS_TYPE is the project.
    return ResManager.loadKDString("业务角色不存在",
        "BizRoleService_0", SYS_TYPE);
  }

  /** 错误信息-用户ID不能为空*/
  private static String getMessage1() {
    return ResManager.loadKDString("用户ID不能为空",
        "BizRoleService_1", SYS_TYPE);
  }

  /** 错误信息-业务角色ID不能为空*/
  private static String getMessage2() {
    return ResManager.loadKDString("bizRoleId不能为空",
        "BizRoleService_2", SYS_TYPE);
  }

  /** 错误信息-更新失败*/
  private static String getMessage3() {
    return ResManager.loadKDString("更新失败",
        "BizRoleService_3", SYS_TYPE);
  }

  /** 错误信息-业务角色ID不能为空*/
  private static String getMessage4() {
    return ResManager.loadKDString("业务角色ID不能为空",
        "BizRoleService_4", SYS_TYPE);
  }

  /** 错误信息为用户分配业务角色中的补充权限失败*/
  private static String getErrorMessage1() {
    return ResManager.loadKDString("为用户分配业务角色中的补充权限失败",
        "BizRoleService_5", SYS_TYPE);
  }

  /** 错误信息为用户分配业务角色中的禁用权限失败*/
  private static String getErrorMessage5() {
    return ResManager.loadKDString("为用户分配业务角色中的禁用权限失败",
        "BizRoleService_9", SYS_TYPE);
  }

  /** 错误信息删除业务角色与人员的绑定关系失败*/
  private static String getErrorMessage7() {
    return ResManager.loadKDString("删除业务角色与人员的绑定关系失败",
        "BizRoleService_11", SYS_TYPE);
  }
  /** 错误信息删除业务角色失败*/
  private static String getErrorMessage8() {
    return ResManager.loadKDString("删除业务角色失败",
        "BizRoleService_12", SYS_TYPE);
  }


  /**
   * 根据条件查询业务角色
   * @param q
   * @return
   */
  public static BizRoleInfo[] queryBizRoles(QFilter q) {
    // The list names header fields plus role, org, isincludesuborg and dimtype, which the mapping
    // below reads from the bizrolecomrole and bizroleorg entry rows, so leaving any of them out
    // would give empty role or org lists.
    String selFields = "id"
        + "," + "number"
        + "," + "name"
        + "," + "usertype"
        + "," + DESCRIPTION
        + "," + "role"
        + "," + "org"
        + "," + "isincludesuborg"
        + "," + "dimtype";


    // The mapping below reads entry collections from each loaded object, so q must select whole
    // business roles; q may match any number of them.
    DynamicObject[] bizRoleDObjs = BusinessDataServiceHelper.load("perm_bizrole", selFields, new QFilter[]{q});
    // No match yields null rather than an empty array, so callers must check for null before
    // iterating.
    if(bizRoleDObjs == null || bizRoleDObjs.length == 0) {
      return null;
    }

    // Each loaded role becomes one BizRoleInfo; the name is wrapped in a LocaleString holding only
    // the current language, so names in other languages are not carried into the result.
    BizRoleInfo[] bizRoleInfos = Stream.of(bizRoleDObjs).map(x -> {
      BizRoleInfo bizRoleInfo = new BizRoleInfo();
      bizRoleInfo.setId(x.getLong("id"));
      bizRoleInfo.setNum(x.getString("number"));
      bizRoleInfo.setLocaleName(new LocaleString(Lang.get().toString(),x.getString("name")));
      bizRoleInfo.setUserType(x.getString("usertype"));
      bizRoleInfo.setDescription(x.getString(DESCRIPTION));

      // Starts as an empty list so a role with no common-role rows still gets a non-null list,
      // which callers can iterate without a check.
      List<BizRoleInfo.CommonRole> commonRoleList = new ArrayList<>(16);
      DynamicObjectCollection commroleObjCollection = x.getDynamicObjectCollection("bizrolecomrole");
      if(commroleObjCollection != null && !commroleObjCollection.isEmpty()) {
        commonRoleList = commroleObjCollection.stream().map(roleObj -> {
          BizRoleInfo.CommonRole commonRole = new BizRoleInfo.CommonRole();
          // The common role ID is read as a string, so CommonRole IDs are strings while the org
          // IDs below are read as longs.
          commonRole.setCommroleId(roleObj.getString("role.id"));
          return commonRole;
        }).collect(Collectors.toList());
      }

      bizRoleInfo.setCommonRoleList(commonRoleList);

      // Org rows are copied one to one, each keeping its own include-sub flag and dimension type,
      // so two rows for the same org stay as two BizRoleOrg entries.
      List<BizRoleInfo.BizRoleOrg> bizRoleOrgList = new ArrayList<>(16);
      DynamicObjectCollection bizRoleOrgObjCollection = x.getDynamicObjectCollection("bizroleorg");
      if(bizRoleOrgObjCollection != null && !bizRoleOrgObjCollection.isEmpty()) {
        bizRoleOrgList = bizRoleOrgObjCollection.stream().map(bizRoleOrgObj -> {
          BizRoleInfo.BizRoleOrg bizRoleOrg = new BizRoleInfo.BizRoleOrg();
          bizRoleOrg.setOrgId(bizRoleOrgObj.getLong("org.id"));
          bizRoleOrg.setIncludeSub(bizRoleOrgObj.getBoolean("isincludesuborg"));
          bizRoleOrg.setDimType(bizRoleOrgObj.getString("dimtype"));
          return bizRoleOrg;
        }).collect(Collectors.toList());
      }

      bizRoleInfo.setBizRoleOrgList(bizRoleOrgList);

        return bizRoleInfo;
    }).toArray(BizRoleInfo[]::new);
    return bizRoleInfos;
  }

  /**
   * 根据业务角色ID加载一个业务角色
   * @param bizRoleId
   * @return
   */
  public static BizRoleInfo getBizRoleInfoById(Long bizRoleId) {
    String selFields = "id"
        + "," + "number"
        + "," + "name"
        + "," + "usertype"
        + "," + DESCRIPTION
        + "," + "role"
        + "," + "org"
        + "," + "isincludesuborg"
        + "," + "dimtype";


    // Loads by primary key with the same field list and mapping as queryBizRoles; an ID with no
    // role gives null, which is returned as is.
    DynamicObject bizRoleObject = BusinessDataServiceHelper.loadSingle(bizRoleId,
        "perm_bizrole", selFields);
    if(bizRoleObject == null) {
      return null;
    }
    BizRoleInfo bizRoleInfo = new BizRoleInfo();
    bizRoleInfo.setId(bizRoleObject.getLong("id"));
    bizRoleInfo.setNum(bizRoleObject.getString("number"));
    bizRoleInfo.setLocaleName(new LocaleString(Lang.get().toString(),
        bizRoleObject.getString("name")));
    bizRoleInfo.setUserType(bizRoleObject.getString("usertype"));
    bizRoleInfo.setDescription(bizRoleObject.getString(DESCRIPTION));

    List<BizRoleInfo.CommonRole> commonRoleList = new ArrayList<>(16);
    DynamicObjectCollection commroleObjCollection = bizRoleObject.getDynamicObjectCollection("bizrolecomrole");
    if(commroleObjCollection != null && !commroleObjCollection.isEmpty()) {
      commonRoleList = commroleObjCollection.stream().map(roleObj -> {
        BizRoleInfo.CommonRole commonRole = new BizRoleInfo.CommonRole();
        commonRole.setCommroleId(roleObj.getString("role.id"));
        return commonRole;
      }).collect(Collectors.toList());
    }
    bizRoleInfo.setCommonRoleList(commonRoleList);

    List<BizRoleInfo.BizRoleOrg> bizRoleOrgList = new ArrayList<>(16);
    DynamicObjectCollection bizRoleOrgObjCollection = bizRoleObject.getDynamicObjectCollection("bizroleorg");
    if(bizRoleOrgObjCollection != null && !bizRoleOrgObjCollection.isEmpty()) {
      bizRoleOrgList = bizRoleOrgObjCollection.stream().map(bizRoleOrgObj -> {
        BizRoleInfo.BizRoleOrg bizRoleOrg = new BizRoleInfo.BizRoleOrg();
        bizRoleOrg.setOrgId(bizRoleOrgObj.getLong("org.id"));
        bizRoleOrg.setIncludeSub(bizRoleOrgObj.getBoolean("isincludesuborg"));
        bizRoleOrg.setDimType(bizRoleOrgObj.getString("dimtype"));
        return bizRoleOrg;
      }).collect(Collectors.toList());
    }
    bizRoleInfo.setBizRoleOrgList(bizRoleOrgList);

    return bizRoleInfo;
  }

  /**
   * 根据业务角色ID查询权限项ID集合
   * @param bizRoleId 业务角色ID
   * @return 权限项ID集合
   */
  public static List<BizRoleInfo.BizRolePerm> getBizRolePermByBizRoleId(Long bizRoleId) {
    // Returns an empty mutable list, never null, when the role has no rows.
    List<BizRoleInfo.BizRolePerm> bizRolePermList = new ArrayList<>(16);

    // Dotted keys address fields of the bizroleperm entry; the same strings are used again to read
    // each value back from the flattened rows.
    String permItemPropKey = "bizroleperm.permitem";
    String entityPropKey = "bizroleperm.entitytype";
    String appPropKey = "bizroleperm.bizapp";

    // query returns one flat row per entry row of the matched role, so a role with three
    // permission rows yields three rows here.
    DynamicObjectCollection bizRolePermObjColl = QueryServiceHelper.query("perm_bizrole",
        permItemPropKey + "," + entityPropKey + "," + appPropKey,
        new QFilter("id", "=", bizRoleId).toArray());

    if(bizRolePermObjColl == null || bizRolePermObjColl.isEmpty())
      return bizRolePermList;

    // Any row missing the app, entity or item value is dropped, so only complete triples remain;
    // for example rows A/E/P and A/E/(empty) give a single BizRolePerm A/E/P.
    bizRolePermList = bizRolePermObjColl.stream().map(permObj -> {
      String permItemId = permObj.getString(permItemPropKey);
      String entityNum = permObj.getString(entityPropKey);
      String appId = permObj.getString(appPropKey);
      if(StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entityNum) && StringUtils.isNotEmpty(permItemId)) {
        BizRoleInfo.BizRolePerm bzrPerm = new BizRoleInfo.BizRolePerm();
        bzrPerm.setPermitemId(permItemId);
        bzrPerm.setEntitytypeid(entityNum);
        bzrPerm.setBizappid(appId);

        return bzrPerm;
      }else {
        return null;
      }
    }).filter(x -> x != null).collect(Collectors.toList());


    return bizRolePermList;
  }

  /**
   * 根据业务角色ID查询禁用权限项ID集合
   * @param bizRoleId 业务角色ID
   * @return 禁用权限项ID集合
   */
  public static List<BizRoleInfo.BizRoleDisPerm> getBizRoleDisPermByBizRoleId(Long bizRoleId) {
    // Mirrors getBizRolePermByBizRoleId over the bizroledisperm entry, whose fields carry the
    // forbid suffix; incomplete rows are dropped the same way.
    List<BizRoleInfo.BizRoleDisPerm> bizRoleDisPermList = new ArrayList<>(16);

    String permItemPropKey = "bizroledisperm.permitemforbid";
    String entityPropKey = "bizroledisperm.entitytypeforbid";
    String appPropKey = "bizroledisperm.bizappforbid";

    DynamicObjectCollection bizRoleDisPermColl = QueryServiceHelper.query("perm_bizrole",
        permItemPropKey + "," + entityPropKey + "," + appPropKey,
        new QFilter("id", "=", bizRoleId).toArray());

    if(bizRoleDisPermColl == null || bizRoleDisPermColl.isEmpty())
      return bizRoleDisPermList;

    bizRoleDisPermList = bizRoleDisPermColl.stream().map(disPermObj -> {
      String permItemId = disPermObj.getString(permItemPropKey);
      String entityNum = disPermObj.getString(entityPropKey);
      String appId = disPermObj.getString(appPropKey);
      if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entityNum)
          && StringUtils.isNotEmpty(permItemId)) {
        BizRoleInfo.BizRoleDisPerm bzDisPerm = new BizRoleInfo.BizRoleDisPerm();
        bzDisPerm.setPermitemId(permItemId);
        bzDisPerm.setEntitytypeid(entityNum);
        bzDisPerm.setBizappid(appId);

        return bzDisPerm;
      }else {
        return null;
      }
    }).filter(x -> x != null).collect(Collectors.toList());

    return bizRoleDisPermList;
  }

  /**
    * 根据用户Id获取业务角色ID集合
    * @param userId 用户ID
    * @return 业务角色Id集合
    */
  public static List<Long> getBizRolesByUserID(Long userId) {
    // Copies the ID set into a LinkedList, so the order follows the set's iteration order and the
    // caller receives its own mutable list.
    return new LinkedList<>(BizRoleFunPermService.getUserBizRoleIDs(userId));
  }

  /**
   * 根据用户Id获取业务角色ID集合字符串 (id,id)
   * @param userId 用户ID
   * @return 业务角色Id字符串
   */
  public static String getBizRolesByUserIDAndShiftToStr(Long userId) {
    // Builds a parenthesised SQL IN list of quoted IDs. For IDs 11 and 12 the loop yields "(
    // '11', '12'," and removing the final comma and appending " )" gives "(  '11', '12' )".
    List<Long> bizRoleIDs = getBizRolesByUserID(userId);

    // An empty string, not an empty list, signals that the user has no roles; every caller checks
    // for it before building SQL, because appending it after IN would leave the statement without
    // a value list.
    if (bizRoleIDs.isEmpty()) {
      return "";
    }

    StringBuilder bizRoleIDBuilder = new StringBuilder("( ");

    for (Long bizRoleID : bizRoleIDs) {
      bizRoleIDBuilder.append(" '").append(bizRoleID).append("',");
    }

    bizRoleIDBuilder.deleteCharAt(bizRoleIDBuilder.length() - 1).append(" )");
    return bizRoleIDBuilder.toString();
  }

  /**
   * 根据用户Id获取通用角色ID集合
   * @param userId 用户ID
   * @return 通用角色Id集合
   */
  public static Set<String> getCommRoleIdsByUserID(Long userId) {
    // Returns common roles linked to any of the user's business roles, joined to t_perm_role so
    // only rows with fenable '1' count; the business role's org rows are not consulted here.
    String bizroleIdStr = getBizRolesByUserIDAndShiftToStr(userId);
    if (StringUtils.isEmpty(bizroleIdStr)) {
      return new HashSet<>(0);
    }
    StringBuilder sqlSB = new StringBuilder();
    sqlSB.append("select pbc.froleid roleid from t_perm_bizrolecomrole pbc ").append(" inner join t_perm_role r on r.fid=pbc.froleid").append(" where r.fenable='1' and pbc.fid in ").append(bizroleIdStr);
    // The handler collects into a set, so a common role reached through several business roles
    // appears once.
    Set<String> commRoleIds = DB.query(DBRoute.permission, sqlSB.toString(), rs -> {
      Set<String> commRoleIds1 = new HashSet<>(16);
      while (rs.next()) {
        String roleId = rs.getString("roleid");
        commRoleIds1.add(roleId);
      }
      return commRoleIds1;
    });
    return commRoleIds;
  }

  /**
   * 根据用户Id获取通用角色ID集合
   * @param userId 用户ID
   * @param orgId 组织ID
   * @return 通用角色Id集合
   */
  public static Set<String> getCommRoleIdsByUserIDAndOrgId(Long userId, Long orgId) {
    // Adds a join to t_perm_bizroleorg so a common role counts only when its business role has an
    // org row for orgId; orgId is bound as a parameter while the role list is inlined in the SQL
    // text.
    String bizroleIdStr = getBizRolesByUserIDAndShiftToStr(userId);
    if (StringUtils.isEmpty(bizroleIdStr)) {
      return new HashSet<>(0);
    }
    StringBuilder sqlSB = new StringBuilder();
    sqlSB.append("SELECT DISTINCT PBC.FROLEID ROLEID FROM T_PERM_BIZROLECOMROLE PBC ")
      .append(" INNER JOIN T_PERM_ROLE R ON R.FID=PBC.FROLEID")
      .append(" INNER JOIN T_PERM_BIZROLEORG PBO ON PBC.FID=PBO.FID")
      .append(" WHERE R.FENABLE='1' AND PBO.FORGID=? AND PBC.FID IN ")
      .append(bizroleIdStr);
    Object[] params = {orgId};
    Set<String> commRoleIds = DB.query(DBRoute.permission, sqlSB.toString(), params, rs -> {
      Set<String> commRoleIds1 = new HashSet<>(16);
      while (rs.next()) {
        String bizRoleId = rs.getString("ROLEID");
        commRoleIds1.add(bizRoleId);
      }
      return commRoleIds1;
    });
    return commRoleIds;
  }


  /**
   * 根据用户Id获取组织ID获取通用角色ID集合
   * @param userId 用户ID
   * @return 通用角色Id集合
   */
  public static Set<String> getCommRoleIdsByUserIDAndDimId(Long userId, Long dimId, String dimType) {
    // The org join is added when a non-zero dimId or any dimType is given, since both later
    // filters use pbo; with dimId null or 0 and an empty dimType the query runs without it and
    // matches roles across all dimensions.
    String bizroleIdStr = getBizRolesByUserIDAndShiftToStr(userId);
    if (StringUtils.isEmpty(bizroleIdStr)) {
      return new HashSet<>(0);
    }
    List<Object> paramList = new ArrayList<>(1);
    StringBuilder sqlSB = new StringBuilder();
    sqlSB.append("select distinct pbc.froleid roleid from t_perm_bizrolecomrole pbc ").append(" inner join t_perm_role r on r.fid=pbc.froleid");
    // && binds tighter than ||, so this reads as (dimId non-null and non-zero) or dimType
    // non-empty.
    if(dimId!=null&&dimId!= 0 || StringUtils.isNotEmpty(dimType)) sqlSB.append(" inner join t_perm_bizroleorg pbo on pbc.fid=pbo.fid");
    sqlSB.append(" where r.fenable='1' and pbc.fid in ").append(bizroleIdStr);
    // The dimId is appended as a number in the SQL text, so paramList holds at most the dimType.
    if(dimId!=null&&dimId!= 0) sqlSB.append(" and pbo.forgid=").append(dimId);
    // Whether the type filter is added is left to IsoDimHelper.addDimTypeFilter; when it is,
    // dimType is bound as the only parameter.
    if(IsoDimHelper.addDimTypeFilter(dimType)) {
      sqlSB.append(" and pbo.fdimtype=?");
      paramList.add(dimType);
    }
    Set<String> commRoleIds = DB.query(DBRoute.permission, sqlSB.toString(), paramList.toArray(), rs -> {
      Set<String> commRoleIds1 = new HashSet<>(16);
      while (rs.next()) {
        String bizRoleId = rs.getString("roleid");
        commRoleIds1.add(bizRoleId);
      }
      return commRoleIds1;
    });
    return commRoleIds;
  }

  /**
   * 根据用户Id及组织ID集合获取通用角色ID集合
   * @param userId 用户ID
   * @param dimIds 组织ID集合
   * @return 通用角色Id集合
   */
  public static Set<String> getCommRoleIdsByUserIDAndDimIds(Long userId, List<Long> dimIds, String dimType) {
    // Same shape as getCommRoleIdsByUserIDAndDimId but with a list; a null or empty dimIds adds no
    // org filter and, with an empty dimType, no join either.
    String bizroleIdStr = getBizRolesByUserIDAndShiftToStr(userId);
    if (StringUtils.isEmpty(bizroleIdStr)) {
      return new HashSet<>(0);
    }
    List<Object> paramList = new ArrayList<>(1);
    StringBuilder sqlSB = new StringBuilder();
    sqlSB.append("select distinct pbc.froleid roleid from t_perm_bizrolecomrole pbc ").append(" inner join t_perm_role r on r.fid=pbc.froleid");
    if((dimIds != null && !dimIds.isEmpty()) || StringUtils.isNotEmpty(dimType)) sqlSB.append(" inner join t_perm_bizroleorg pbo on pbc.fid=pbo.fid");
    sqlSB.append(" where r.fenable='1' and pbc.fid in ").append(bizroleIdStr);
    if(dimIds != null && !dimIds.isEmpty()) {
      // Builds forgid IN with quoted values: for dimIds [1, 2] the loop gives "'1','2'," and the
      // trailing comma is removed before the closing parenthesis.
      sqlSB.append(" and pbo.forgid in (");
      for(Long dimId: dimIds){
        sqlSB.append('\'').append(dimId).append("',");
      }
      sqlSB.deleteCharAt(sqlSB.length() - 1);
      sqlSB.append(')');
    }
    if(IsoDimHelper.addDimTypeFilter(dimType)) {
      sqlSB.append(" and pbo.fdimtype=?");
      paramList.add(dimType);
    }
    Set<String> commRoleIds = DB.query(DBRoute.permission, sqlSB.toString(), paramList.toArray(), rs -> {
      Set<String> commRoleIds1 = new HashSet<>(16);
      while (rs.next()) {
        String bizRoleId = rs.getString("roleid");
        commRoleIds1.add(bizRoleId);
      }
      return commRoleIds1;
    });
    return commRoleIds;
  }

  /**
   * 根据用户Id及组织ID集合获取通用角色ID集合
   * @param userId 用户ID
   * @param superiorOrg 组织ID集合
    * @param dimType 主数据类型
   * @return 通用角色Id集合
   */
  public static Set<String> getCommRoleIdsByUserIDAndDimIdWithSup(Long userId, List<Long> superiorOrg,
      String dimType) {
    // A null or empty superiorOrg returns an empty set without querying; otherwise the org join is
    // always present.
    String bizroleIdStr = getBizRolesByUserIDAndShiftToStr(userId);
    if (StringUtils.isEmpty(bizroleIdStr)) {
      return new HashSet<>(0);
    }
    if (superiorOrg != null && !superiorOrg.isEmpty()) {
      List<Object> paramList = new ArrayList<>(1);
      StringBuilder sqlSB = new StringBuilder();
      sqlSB.append("select distinct pbc.froleid roleid from t_perm_bizrolecomrole pbc ").append(" inner join t_perm_role r on r.fid=pbc.froleid")
          .append(" inner join t_perm_bizroleorg pbo on pbc.fid=pbo.fid")
          .append(" where r.fenable='1' and pbc.fid in ").append(bizroleIdStr);
      if(!CollectionUtils.isEmpty(superiorOrg)) {
        List<String> dimIds = superiorOrg.stream().map(String::valueOf).collect(Collectors.toList());
        // String.join with "','" plus the surrounding quotes yields ('10','20') for [10, 20].
        String dimIdsStr = String.join("','", dimIds);
        sqlSB.append(" and pbo.forgid in ('").append(dimIdsStr).append("')");
      }
      if(IsoDimHelper.addDimTypeFilter(dimType)) {
        sqlSB.append(" and pbo.fdimtype=?");
        paramList.add(dimType);
      }
      // Only org rows whose fisincludesuborg is '1' qualify, whereas
      // getCommRoleIdsByUserIDAndDimIds accepts rows with any flag.
      sqlSB.append(" and pbo.fisincludesuborg='1'");
      Set<String> commRoleIds = DB.query(DBRoute.permission, sqlSB.toString(), paramList.toArray(), rs -> {
        Set<String> commRoleIds1 = new HashSet<>(16);
        while (rs.next()) {
          String bizRoleId = rs.getString("roleid");
          commRoleIds1.add(bizRoleId);
        }
        return commRoleIds1;
      });
      return commRoleIds;
    }
    return new HashSet<>(16);
  }


  /**
   * Caches the result under ThreadCache with a key made of a fixed prefix, the account ID and a
   * SHA hash of the request serialized to JSON, so repeated identical requests within the cache's
   * scope reach the database once. The cached value is a one-entry map wrapping the real result,
   * so a null from the private method is stored and returned as an empty map.
   */
  public static Map<Long,Set<String>> getDimIdRoleIdSetMap(GetDimIdRoleIdSetMapReq req){

    RequestContext rc = RequestContext.get();
    // Only what SerializationUtils writes to JSON distinguishes cache entries, so two requests
    // with equal JSON share one entry.
    String key = String.format("%s%s%s","BizRoleService_getDimIdRoleIdSetMap_", rc.getAccountId(), SHAUtil.encode(SerializationUtils.toJsonString(req)));

    Map<String, Map<Long, Set<String>>> threadCacheMap = ThreadCache.get(key, () -> {
      Map<String,Map<Long,Set<String>>> map = new HashMap<>(8);
      map.put("BizRoleService_getDimIdRoleIdSetMap_", new HashMap<>(0));
      Map<Long, Set<String>> res = getDimIdRoleIdSetMapPri(req);
      if(null==res){
        return map;
      }
      map.put("BizRoleService_getDimIdRoleIdSetMap_", res);
      return map;
    });

    return threadCacheMap.get("BizRoleService_getDimIdRoleIdSetMap_");
  }

  /**
   * 获取维度ID和角色ID映射
   * @return 通用角色Id集合
   */
  private static Map<Long, Set<String>> getDimIdRoleIdSetMapPri(GetDimIdRoleIdSetMapReq req) {
    // Rejects a missing or zero user, an empty dimType and an empty dimension set up front,
    // returning an empty map for each.
    Long userId = req.getUserId();
    String dimType = req.getDimType();
    Set<Long> dimIdSet = req.getDimIdSet();

    if(null==userId || Objects.equals(0L,userId) || StringUtils.isEmpty(dimType) || null==dimIdSet || dimIdSet.isEmpty()){
      return new HashMap<>(0);
    }
    // Null and zero IDs are removed, so a set holding only 0 also ends in an empty map.
    dimIdSet = dimIdSet.stream().filter(p-> null!=p && !Objects.equals(0L,p)).collect(Collectors.toSet());
    if(null==dimIdSet || dimIdSet.isEmpty()){
      return new HashMap<>(0);
    }

    // getUserBizRoleIDs is called here with both flags true, unlike getBizRolesByUserID, which
    // uses the one-argument form; a user with no business roles returns an empty map.
    Set<Long> bizRoleIdSet = BizRoleFunPermService.getUserBizRoleIDs(userId,true,true);
    if(null==bizRoleIdSet || bizRoleIdSet.isEmpty()){
      return new HashMap<>(0);
    }

    return getDimIdRoleIdSetMapSplitByDimId(req,dimIdSet,dimType,bizRoleIdSet);
  }

  /**
   * Splits the dimension IDs into batches, runs one query per batch and merges every row into one
   * map from forgid to the set of froleid values.
   */
  private static Map<Long, Set<String>> getDimIdRoleIdSetMapSplitByDimId(GetDimIdRoleIdSetMapReq req, Set<Long> dimIdSet, String dimType, Set<Long> bizRoleIdSet) {
    Map<Long,Set<String>> result = new HashMap<>(8);
    // 按批次拆分维度ID查询
    int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200,dimIdSet.size());
    List<List<Long>> listAvg = ListUtil.averageAssign(new ArrayList<>(dimIdSet), m) ;
    for(List<Long> avg: listAvg){
      SqlBuilder sb = new SqlBuilder();
      sb.append("select pbc.froleid, pbo.forgid ");
      sb.append(" from t_perm_bizrolecomrole pbc");
      sb.append(" inner join t_perm_role r on r.fid = pbc.froleid");
      sb.append(" inner join t_perm_bizroleorg pbo on pbc.fid = pbo.fid");
      sb.append(" where r.fenable = '1' ");
      // The batch is handed to appendIn as an array instead of being concatenated into the text,
      // unlike the string-built queries above.
      sb.appendIn(" and pbo.forgid ", avg.toArray());
      if (IsoDimHelper.addDimTypeFilter(dimType)) {
        sb.append(" and pbo.fdimtype = ? ", new Object[]{dimType});
      }
      // The caller has already rejected an empty bizRoleIdSet, so from that path this clause is
      // always added, limiting rows to the user's business roles.
      if(null!=bizRoleIdSet && ! bizRoleIdSet.isEmpty()){
        sb.appendIn(" and pbc.fid ",bizRoleIdSet.toArray());
      }
      // When isQueryBySuperiorDimIds is set, only org rows with fisincludesuborg '1' count, the
      // same filter that getCommRoleIdsByUserIDAndDimIdWithSup applies.
      boolean queryBySuperiorDimIds = req.isQueryBySuperiorDimIds();
      if(queryBySuperiorDimIds){
        sb.append(" and pbo.fisincludesuborg = ? ", new Object[]{"1"});
      }

      DB.query(DBRoute.permission, sb, rs->{
        while(rs.next()){
          // computeIfAbsent creates the set the first time an org appears: rows (r1,100),
          // (r2,100), (r1,200) give 100 → {r1, r2} and 200 → {r1}, and the rows of every batch
          // land in the same map.
          result.computeIfAbsent(rs.getLong("forgid"),k-> new HashSet<>(8)).add(rs.getString("froleid"));
        }
        return null;
      });
    }

    return result;
  }

  /**
   * 根据用户Id获取通用角色维度ID对象集合
   * @param userId 用户ID
   * @return 通用角色维度ID对象
   */
  public static Map<String, Map<Long, Boolean>> getComRoleDimObj(Long userId) {
    // Delegates with a null type, which skips the fdimtype filter.
    return getComRoleDimObj(userId, null);
  }

  /**
   * 根据用户Id获取通用角色维度ID对象集合
   * @param userId 用户ID
   * @param dimType 主数据类型
   * @return 通用角色维度ID对象
   */
  public static Map<String, Map<Long, Boolean>> getComRoleDimObj(Long userId,String dimType) {
    // Returns, for each common role, the dimension IDs of its business roles' org rows mapped to
    // their include-sub flag.
    String bizroleIdStr = getBizRolesByUserIDAndShiftToStr(userId);
    if (StringUtils.isEmpty(bizroleIdStr)) {
      return new HashMap<>(0);
    }
    List<Object> paramList = new ArrayList<>(10);
    StringBuilder sqlSB = new StringBuilder();
    sqlSB.append("select pbc.froleid roleid,pbo.forgid orgid,pbo.fisincludesuborg isincludesub from t_perm_bizrolecomrole pbc ")
      .append(" inner join t_perm_role r on r.fid=pbc.froleid")
      .append(" inner join t_perm_bizroleorg pbo on pbc.fid=pbo.fid")
      .append(" where r.fenable='1' and pbc.fid in ").append(bizroleIdStr);
    // Unlike the methods above, any non-empty dimType is bound here directly, without consulting
    // IsoDimHelper.
    if(StringUtils.isNotEmpty(dimType)) {
      sqlSB.append(" and pbo.fdimtype = ? ");
      paramList.add(dimType);
    }
    Map<String, Map<Long, Boolean>> returmMap = DB.query(DBRoute.permission, sqlSB.toString(),paramList.toArray(new Object[paramList.size()]),rs -> {
      Map<String, Map<Long, Boolean>> returmMap1 = new HashMap<>(16);
      while (rs.next()) {
        String bizRoleId = rs.getString("roleid");
        // The column is read as "orgId" while the SQL alias is orgid; JDBC column labels are
        // matched case-insensitively, so both refer to the same column.
        Long orgId = rs.getLong("orgId");
        String isincludesub = rs.getString("isincludesub");
        // Any flag value other than "1" counts as false.
        Boolean hasSub = (isincludesub.equals("1") ? true : false);
        if (hasSub) {
          // A true flag overwrites while false only fills a gap, so rows (r1,100,'0') then
          // (r1,100,'1'), or the same rows in reverse order, both end with 100 → true.
          returmMap1.computeIfAbsent(bizRoleId, k -> new HashMap<>(16)).put(orgId, hasSub);
        } else {
          //不包含下级时只在没有记录时写入，不覆盖已有的包含下级标记
          returmMap1.computeIfAbsent(bizRoleId, k -> new HashMap<>(16)).putIfAbsent(orgId, hasSub);
        }
      }
      return returmMap1;
    });
    return returmMap;
  }

  /**
   * 根据业务角色ID获取有该角色的用户Id集合
   * @param bizRoleId 业务角色ID
   * @return 用户Id集合
   */
  public static List<Long> getUsersByBizRoleID(Long bizRoleId) {
    // Collects users bound directly through perm_userbizrole and users reached through user groups
    // in t_perm_usrgrpbizrole into one set, so a user found both ways appears once; the list is
    // built from a HashSet, so its order is not defined.
    Set<Long> userIdSet= new HashSet<>(8);

    DataSet queryDataSet = QueryServiceHelper.queryDataSet("BizRoleService.getUsersByBizRoleID","perm_userbizrole","user.id",new QFilter[] {new QFilter("bizrole","=",bizRoleId)},"user.id asc");
    // The DataSet is closed in finally so its cursor is released even when reading a row throws.
    try {
      while(queryDataSet.hasNext()) {
        Row row = queryDataSet.next();
        userIdSet.add(row.getLong("user.id"));
      }
    } finally {
      if(queryDataSet!=null) {
        queryDataSet.close();
      }
    }
    // A user belongs to the role through a group when a t_sec_usergroupstaff row links them to a
    // group with a t_perm_usrgrpbizrole row for this role.
    String sql = "select ugs.fuserid userid from t_sec_usergroupstaff ugs join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid=ugb.fusrgrpid) where ugb.fbizroleid =?";
    Object[] params= {bizRoleId};
    DB.query(DBRoute.permission, sql, params, rs -> {
      while(rs.next()) {
        Long userId = rs.getLong("userid");
        userIdSet.add(userId);
      }
      return null;
    });

    return new ArrayList<>(userIdSet);
  }


  /**
   * 根据业务角色number获取有该角色的用户 Id集合
   * @param bizRoleNum 业务角色number
   * @return 用户Id集合
   */
  public static List<Long> getUsersByBizRoleNum(String bizRoleNum) {
    // Uses the same two sources as getUsersByBizRoleID, matching the role by number through
    // bizrole.number here and by joining t_perm_bizrole in the SQL.
    Set<Long> userIds = new HashSet<>();

    DataSet queryDataSet = QueryServiceHelper.queryDataSet("BizRoleService.getUsersByRoleNum",
        "perm_userbizrole", "user.id",
        new QFilter[] { new QFilter("bizrole.number", "=", bizRoleNum) },
        "user.id asc");
    try {
      while (queryDataSet.hasNext()) {
        Row row = queryDataSet.next();
        userIds.add(row.getLong("user.id"));
      }
    } finally {
      if (queryDataSet != null) {
        queryDataSet.close();
      }
    }

    List<Long> userIdsList = new ArrayList<>(userIds);

    String sql = "select ugs.fuserid userid from t_sec_usergroupstaff ugs "
        + "join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid=ugb.fusrgrpid) "
        + " join t_perm_bizrole b on b.fid = ugb.fbizroleid where b.fnumber = ?";
    Object[] params = { bizRoleNum };
    // The group-based IDs are collected into their own set and then appended to the list built
    // from the direct bindings.
    Set<Long> userIdsSet = DB.query(DBRoute.permission, sql, params,rs -> {
        Set<Long> result = new HashSet<>(16);
        while (rs.next()) {
          Long userId = rs.getLong("userid");
          result.add(userId);
        }
        return result;
      });
    userIdsSet.removeAll(userIds);
    userIdsList.addAll(userIdsSet);

    return userIdsList;
  }

  /**
   * 保存一个新的业务角色，将业务角色ID，和日志信息写入参数中便于返回
   * @param bizRoleInfo 业务角色信息，名字，用户类型，关联的通用角色，关联的组织信息必须存在。描述可选
   * @param processInfo
   * @return 保存成功返回true，并将新的业务角色ID写入参数业务角色信息对象的ID属性，否则失败
   */
  public static boolean newBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
    // A null processInfo is replaced by a local builder, so its messages are then discarded;
    // callers who want the messages must pass their own builder. The other write methods below do
    // the same.
    if(processInfo == null) processInfo = new StringBuilder();

    //业务角色信息不能为空
    if(bizRoleInfo == null) {
      processInfo.append(ResManager.loadKDString("bizRoleInfo不能为空",
          "BizRoleService_13", SYS_TYPE));
      return false;
    }

    //业务角色名为空，直接返回失败
    ILocaleString localeName = bizRoleInfo.getLocaleName();
    if(localeName == null) {
      processInfo.append(ResManager.loadKDString("业务角色名称不能为空",
          "BizRoleService_14", SYS_TYPE));
      return false;
    }

    //业务角色的适用用户类型为空，直接返回失败
    String userType = bizRoleInfo.getUserType();
    if(StringUtils.isEmpty(userType)) {
      processInfo.append(ResManager.loadKDString("业务角色“适用用户类型”不能为空",
          "BizRoleService_15", SYS_TYPE));
      return false;
    }

    // Every common role needs a non-empty ID that exists in perm_role; exists is called once per
    // entry and anyMatch stops at the first bad one, so n roles cost at most n lookups.
    if(bizRoleInfo.getCommonRoleList() == null || bizRoleInfo.getCommonRoleList().isEmpty()
      || bizRoleInfo.getCommonRoleList().stream().anyMatch(x -> StringUtils.isEmpty(x.getCommroleId())
          || !QueryServiceHelper.exists("perm_role", x.getCommroleId()))) {
      processInfo.append(ResManager.loadKDString(
          "业务角色关联的通用角色ID不能为空且角色对象必须存在",
          "BizRoleService_16", SYS_TYPE));
      return false;
    }

    // An org ID of null or 0 fails the check; dimType and the include-sub flag are copied without
    // checks.
    if(bizRoleInfo.getBizRoleOrgList() == null || bizRoleInfo.getBizRoleOrgList().isEmpty()
      || bizRoleInfo.getBizRoleOrgList().stream().anyMatch(x -> x.getOrgId() == null || x.getOrgId() == 0)) {
      processInfo.append(ResManager.loadKDString("业务角色关联的组织ID不能为空",
          "BizRoleService_17", SYS_TYPE));
      return false;
    }

    //生成业务角色基础信息
    DynamicObject bizRoleDObj = BusinessDataServiceHelper.newDynamicObject("perm_bizrole");

    // The number is requested while the new object still has no fields set.
    String num = CodeRuleServiceHelper.getNumber("perm_bizrole", bizRoleDObj, null);
    //编码规则没有产生或者没有预设编码规则时
    if(StringUtils.isEmpty(num)) {
      // When no code rule yields a number, a generated string ID becomes the number.
      num = ORM.create().genStringId("perm_bizrole");
    }

    //生成业务角色关联的通用角色
    DynamicObjectCollection bizRoleCommRoleDoc = bizRoleDObj.getDynamicObjectCollection("bizrolecomrole");
    // Each CommonRole becomes one bizrolecomrole row holding only the role reference; duplicate
    // IDs in the list become duplicate rows.
    bizRoleInfo.getCommonRoleList().stream().forEach(x -> {
      DynamicObject bizRoleCommRoleRow = new DynamicObject(bizRoleCommRoleDoc.getDynamicObjectType());
      //获取要关联的通用角色ID
      bizRoleCommRoleRow.set("role", x.getCommroleId());
      bizRoleCommRoleDoc.add(bizRoleCommRoleRow);
    });

    //生成业务角色关联的组织
    DynamicObjectCollection bizRoleOrgDoc = bizRoleDObj.getDynamicObjectCollection("bizroleorg");
    bizRoleInfo.getBizRoleOrgList().stream().forEach(x -> {
      DynamicObject bizRoleOrgRow = new DynamicObject(bizRoleOrgDoc.getDynamicObjectType());
      bizRoleOrgRow.set("org", x.getOrgId());
      bizRoleOrgRow.set("isincludesuborg", x.isIncludeSub());
      bizRoleOrgRow.set("dimtype", x.getDimType());
      bizRoleOrgDoc.add(bizRoleOrgRow);
    });


    //整合成完整的数据
    bizRoleDObj.set("number", num);
    bizRoleDObj.set("name", localeName);
    bizRoleDObj.set("usertype", bizRoleInfo.getUserType());
    // A null description is stored as a single space rather than null.
    bizRoleDObj.set(DESCRIPTION, bizRoleInfo.getDescription() == null ? " " : bizRoleInfo.getDescription());
    bizRoleDObj.set("bizrolecomrole", bizRoleCommRoleDoc);
    bizRoleDObj.set("bizroleorg", bizRoleOrgDoc);
    // The creator is parsed from the request's user ID string, so a non-numeric value throws
    // NumberFormatException before anything is saved.
    bizRoleDObj.set("creator", Long.parseLong(RequestContext.get().getUserId()));
    bizRoleDObj.set("createtime", new Date());
    // Every role created here gets the same fixed status and enable values.
    bizRoleDObj.set("status", "C");
    bizRoleDObj.set("enable", "1");

    //保存
    OperationResult executeOperate = OperationServiceHelper.executeOperate("save",
        "perm_bizrole", new DynamicObject[] { bizRoleDObj },
        OperateOption.create());

    if(executeOperate.isSuccess()) {
      processInfo.append(ResManager.loadKDString("保存成功",
          "BizRoleService_18", SYS_TYPE));

      //将返回的成功ID值设置到传入的业务角色信息中去，便于后续获取
      bizRoleInfo.setId((Long) executeOperate.getSuccessPkIds().get(0));

      return true;
    }else {
      processInfo.append(ResManager.loadKDString("保存失败",
          "BizRoleService_19", SYS_TYPE));

      recordErrorMessage(processInfo, executeOperate);
      return false;
    }
  }

  /**
   * Appends ": ", the operation message and a space, then one "code,level,message" line per
   * operation error and per validation error; for an error with code E1, level L and message m it
   * adds "E1,L,m" and a newline.
   */
  private static void recordErrorMessage(StringBuilder processInfo, OperationResult executeOperate) {
    processInfo.append(": ")
        .append(executeOperate.getMessage())
        .append(' ');
    // Operation errors and validation errors are listed separately, so an error reported in both
    // places appears twice.
    for(OperateErrorInfo opErrInfo : executeOperate.getAllErrorInfo()) {
      processInfo.append(opErrInfo.getErrorCode()).append(',')
          .append(opErrInfo.getErrorLevel()).append(',')
          .append(opErrInfo.getMessage()).append('\n');
    }
    for(ValidateResult validateResults :
        executeOperate.getValidateResult().getValidateErrors()) {
      for(OperateErrorInfo opErrInfo : validateResults.getAllErrorInfo()) {
        processInfo.append(opErrInfo.getErrorCode()).append(',')
            .append(opErrInfo.getErrorLevel()).append(',')
            .append(opErrInfo.getMessage()).append('\n');
      }
    }
  }

  /**
   * 修改指定ID业务角色的基础信息，包括业务角色名称，描述，用户类型
   * @param bizRoleInfo 业务角色对象，ID指定要修改的业务角色ID，名字，用户类型和描述为空时不修改对应内容
   * @param processInfo
   * @return 修改成功返回true，并将log记录在log中
   */
  public static boolean modifyBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
    // Only a non-null name and a non-empty user type or description are changed, so this method
    // cannot clear a description or the user type.
    if(processInfo == null) processInfo = new StringBuilder();

    //如果业务角色信息为空，则返回失败
    if(bizRoleInfo == null) {
      processInfo.append(ResManager.loadKDString("bizRoleInfo不能为空",
          "BizRoleService_13", SYS_TYPE));
      return false;
    }

    //如果由业务角色ID查找到的业务角色信息对象不存在，则返回失败
    DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleInfo.getId(), "perm_bizrole");
    // A null result, including for an ID with no role, stops with the not-found message before
    // anything is changed.
    if(bizRoleObj == null) {
      processInfo.append(getMessage());
      return false;
    }

    //更新业务角色的名字
    ILocaleString localeName = bizRoleInfo.getLocaleName();
    if(localeName != null)
      bizRoleObj.set("name", localeName);

    //更新业务角色的适用用户类型
    String userType = bizRoleInfo.getUserType();
    if(StringUtils.isNotEmpty(userType))
      bizRoleObj.set("usertype", bizRoleInfo.getUserType());
    //更新业务角色的描述
    String description = bizRoleInfo.getDescription();
    if(StringUtils.isNotEmpty(description))
      bizRoleObj.set(DESCRIPTION, description);

    // Modifier and modify time are set on every call, so the save runs even when no field was
    // given.
    bizRoleObj.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
    bizRoleObj.set("modifytime", new Date());

    OperationResult executeOperate = OperationServiceHelper.executeOperate("save",
        "perm_bizrole", new DynamicObject[] { bizRoleObj },
        OperateOption.create());

    if(executeOperate.isSuccess()) {
      processInfo.append(ResManager.loadKDString("更新成功",
          "BizRoleService_20", SYS_TYPE));
      return true;
    }else {
      processInfo.append(ResManager.loadKDString("更新业务角色失败",
          "BizRoleService_21", SYS_TYPE));
      recordErrorMessage(processInfo, executeOperate);
      return false;
    }
  }

  /**
   * 将一个业务角色的通用角色都修改成另一个集合的通用角色
   * @param bizRoleId 业务角色ID信息
   * @param commonRoleList 要修改到的通用角色集合
   * @param processInfo
   * @return 如果修改成功返回true，同时更新对应的log
   */
  public static boolean modifyBizRoleCommRoles(Long bizRoleId, List<BizRoleInfo.CommonRole> commonRoleList,
      StringBuilder processInfo) {
    // Checks the list and loads the role before opening the transaction; inside it, any exception,
    // including the KDException thrown on a failed save, marks rollback and returns false with the
    // transaction-failure message.
    if(processInfo == null) processInfo = new StringBuilder();

    //如果业务角色信息为空，则返回失败
    if(bizRoleId == null) {
      processInfo.append(ResManager.loadKDString("bizRoleInfo不能为空",
          "BizRoleService_13", SYS_TYPE));
      return false;
    }

    //通用角色集合为空，或者含有空的通用角色,直接返回失败
    if(commonRoleList == null || commonRoleList.isEmpty()
        || commonRoleList.stream().anyMatch(x -> StringUtils.isEmpty(x.getCommroleId())
        || !QueryServiceHelper.exists("perm_role", x.getCommroleId()))) {
      processInfo.append(ResManager.loadKDString(
          "业务角色关联的通用角色ID不能为空且角色对象必须存在",
          "BizRoleService_16", SYS_TYPE));
      return false;
    }

    //如果由业务角色ID查找到的业务角色信息对象不存在，则返回失败
    DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
    if(bizRoleObj == null) {
      processInfo.append(getMessage());
      return false;
    }

    // The handle is closed in finally on every path, after markRollback when an exception was
    // caught.
    TXHandle txHandle = TX.required();
    try {
      //更新业务角色对象的通用角色数据
      DynamicObjectCollection bizRoleCommRoleDoc = bizRoleObj.getDynamicObjectCollection("bizrolecomrole");
      // The entry is cleared and refilled, so the new list replaces the old rows instead of
      // adding to them, whether or not users are bound to the role.
      bizRoleCommRoleDoc.clear();
      for (BizRoleInfo.CommonRole commonRole : commonRoleList) {
        DynamicObject bizRoleCommRoleRow =
            new DynamicObject(bizRoleCommRoleDoc.getDynamicObjectType());
        bizRoleCommRoleRow.set("role", commonRole.getCommroleId());
        bizRoleCommRoleDoc.add(bizRoleCommRoleRow);
      }

      bizRoleObj.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
      bizRoleObj.set("modifytime", new Date());

      OperationResult executeOperate = OperationServiceHelper.executeOperate("save",
          "perm_bizrole", new DynamicObject[] { bizRoleObj },
          OperateOption.create());

      if (executeOperate.isSuccess()) {
        processInfo.append(ResManager.loadKDString("更新成功",
            "BizRoleService_20", SYS_TYPE));
        return true;
      }else {
        processInfo.append(ResManager.loadKDString("业务角色关联通用角色失败",
            "BizRoleService_22", SYS_TYPE));
        recordErrorMessage(processInfo, executeOperate);
        // Thrown only to reach the catch below, which rolls back and returns false; the messages
        // already appended by recordErrorMessage stay in processInfo.
        throw new KDException(new ErrorCode("BizRoleService_modifyCommonRoles", getErrorMessage1()),
            getErrorMessage1());
      }
    } catch (Exception e1) {
      txHandle.markRollback();
      processInfo.append(ResManager.loadKDString("修改事务失败",
          "BizRoleService_23", SYS_TYPE));
      return false;
    }finally {
      if(txHandle !=null) {
        txHandle.close();
      }
    }
  }

  /**
   * 将指定业务角色的组织信息全部修改成新的组织集合
   * @param bizRoleId 业务角色ID
   * @param bizRoleOrgList 新的业务角色组织信息
   * @param processInfo
   * @return 修改成功返回true，同时修改log记录
   */
  public static boolean modifyBizRoleOrgs(Long bizRoleId, List<BizRoleInfo.BizRoleOrg> bizRoleOrgList,
      StringBuilder processInfo) {
    if(processInfo == null) processInfo = new StringBuilder();

    //业务角色信息不能为空
    if(bizRoleId == null) {
      processInfo.append(ResManager.loadKDString("bizRoleInfo不能为空",
          "BizRoleService_13", SYS_TYPE));
      return false;
    }

    //业务角色关联的组织信息不能为空
    if(bizRoleOrgList == null || bizRoleOrgList.isEmpty()
        || bizRoleOrgList.stream().anyMatch(x -> x.getOrgId() == null || x.getOrgId() == 0)) {
      processInfo.append(ResManager.loadKDString("业务角色关联的组织ID不能为空",
          "BizRoleService_17", SYS_TYPE));
      return false;
    }

    //查找对应的业务角色对象
    DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
    if(bizRoleObj == null) {
      processInfo.append(getMessage());
      return false;
    }

    //查询拥有该业务角色的用户对象
    List<Long> userIds = getUsersByBizRoleID(bizRoleId);

    // Users are read before the change so the caches cleared after a successful save are those of
    // this role's users; the org rows are then replaced as a whole, like the common roles above.
    TXHandle txHandle = TX.required();
    try {
      //更新业务角色的组织数据
      DynamicObjectCollection bizRoleOrgDoc =
          bizRoleObj.getDynamicObjectCollection("bizroleorg");

      // Clearing first means a list with fewer orgs removes the others, and the new rows keep the
      // order of bizRoleOrgList.
      bizRoleOrgDoc.clear();

      bizRoleOrgList.stream().forEach(x -> {
        DynamicObject bizRoleOrgRow = new DynamicObject(bizRoleOrgDoc.getDynamicObjectType());
        bizRoleOrgRow.set("org", x.getOrgId());
        bizRoleOrgRow.set("isincludesuborg", x.isIncludeSub());
        bizRoleOrgRow.set("dimtype", x.getDimType());
        bizRoleOrgDoc.add(bizRoleOrgRow);
      });

      bizRoleObj.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
      bizRoleObj.set("modifytime", new Date());

      OperationResult executeOperate = OperationServiceHelper.executeOperate("save",
          "perm_bizrole", new DynamicObject[] { bizRoleObj },
          OperateOption.create());
      // Caches are cleared only after a successful save, so a failed save leaves them untouched.
      if (executeOperate.isSuccess()) {
        //业务角色关联的组织变化，清除拥有此业务角色的用户的组织权限缓存
        UserHasPermDimObjCache.removeCache(userIds);
        processInfo.append(ResManager.loadKDString("更新成功",
            "BizRoleService_20", SYS_TYPE));
        //按照用户对权限进行变化提醒
        if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
        // Clearing the form-right cache is best effort: a failure is logged and does not undo the
        // change that has already been saved.
        try {
          // 清除这些用户的领域权限缓存
          FormConfigFactory.cancelShowFormRights(userIds);
        } catch (Exception ex) {
           logger.warn("[clearDynamicCache]清除领域缓存异常", ex);
        }
      }
        return true;
      }else {
        processInfo.append(ResManager.loadKDString("业务角色关联组织失败",
            "BizRoleService_24", SYS_TYPE));
        recordErrorMessage(processInfo, executeOperate);
        throw new KDException(new ErrorCode("BizRoleService_modifyBizRoleOrgs", getErrorMessage1()),
          getErrorMessage1());
      }
    } catch (Exception e1) {
      txHandle.markRollback();
      processInfo.append(ResManager.loadKDString("修改事务失败",
          "BizRoleService_23", SYS_TYPE));
      return false;
    }finally {
      if(txHandle !=null) {
        txHandle.close();
      }
    }
  }

  /**
   * 将权限分配到给定的业务角色中
   * @param bizRoleId 业务角色ID
   * @param bizRolePermList 要分配的权限项列表
   * @param addOrRemove true为添加权限，false-移除权限
   * @param processInfo
   * @return 修改成功返回true，同时写入log
   */
  public static boolean bizRoleAssignFuncPerm(Long bizRoleId,
      List<BizRoleInfo.BizRolePerm> bizRolePermList,
      boolean addOrRemove, StringBuilder processInfo) {
    // Edits the bizroleperm entry in memory and records in userFunpermList only the items actually
    // added or removed; adding an item that is already present, or removing one that is absent,
    // changes nothing.
    if(processInfo == null) processInfo = new StringBuilder();

    //业务角色信息不能为空
    if(bizRoleId == null) {
      processInfo.append(getMessage2());
      return false;
    }

    //权限项信息不能为空
    if(bizRolePermList == null || bizRolePermList.isEmpty()
        || bizRolePermList.stream().anyMatch(x -> StringUtils.isEmpty(x.getBizappid())
        || StringUtils.isEmpty(x.getEntitytypeid())
        || StringUtils.isEmpty(x.getPermitemId()))) {
      // Every item needs an app ID, an entity ID and a permission-item ID, because the matching
      // below compares all three.
      processInfo.append(ResManager.loadKDString("BizRolePerm中应用ID，实体编码和权限项ID均不能为空",
          "BizRoleService_25", SYS_TYPE));
      return false;
    }

    //查找对应的业务角色对象
    DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
    if(bizRoleObj == null) {
      processInfo.append(ResManager.loadKDString("未找到业务角色",
          "BizRoleService_26", SYS_TYPE));
      return false;
    }

    //更新业务角色的权限数据
    DynamicObjectCollection bizRolePermDoc=
        bizRoleObj.getDynamicObjectCollection("bizroleperm");

    List<BizRoleInfo.BizRolePerm> userFunpermList = new ArrayList<>();

    bizRolePermList.stream().forEach(x -> {
      if(addOrRemove) {
        // A row matches only when all three IDs are equal to the _id values of the entry's
        // reference fields. Because added rows go into the same entry, adding A/E/P twice in one
        // list adds a single row.
        boolean permExist = bizRolePermDoc.stream().anyMatch(y -> {
          String existAppid = y.getString("bizapp_id");
          String existEntitytypeId = y.getString("entitytype_id");
          String existPermitemId = y.getString("permitem_id");
          return x.getBizappid().equals(existAppid) && x.getEntitytypeid().equals(existEntitytypeId)
              && x.getPermitemId().equals(existPermitemId);
        });
        if (!permExist) {
          DynamicObject bizRolePermRow =
              new DynamicObject(bizRolePermDoc.getDynamicObjectType());
          bizRolePermRow.set("bizapp", x.getBizappid());
          bizRolePermRow.set("entitytype", x.getEntitytypeid());
          bizRolePermRow.set("permitem", x.getPermitemId());
          bizRolePermDoc.add(bizRolePermRow);
          userFunpermList.add(x);
        }
      } else {
        // Removal goes through the iterator so the entry can change while it is scanned; every
        // matching row is removed, and each removal appends the item to userFunpermList again.
        Iterator<DynamicObject> ite = bizRolePermDoc.iterator();
        while(ite.hasNext()) {
          DynamicObject bizRolePermObj = ite.next();
          String existAppid = bizRolePermObj.getString("bizapp_id");
          String existEntitytypeId = bizRolePermObj.getString("entitytype_id");
          String existPermitemId = bizRolePermObj.getString("permitem_id");
          if(x.getBizappid().equals(existAppid) && x.getEntitytypeid().equals(existEntitytypeId)
              && x.getPermitemId().equals(existPermitemId)) {
            ite.remove();
            userFunpermList.add(x);
          }
        }
      }
    });

    // Modifier and time are set even when no row changed, so the save below still runs.
    bizRoleObj.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
    bizRoleObj.set("modifytime", new Date());

    //查询拥有该业务角色的用户对象
    List<Long> userIds = getUsersByBizRoleID(bizRoleId);

    // Groups the changed items as app → entity → item list; A/E/P1 and A/E/P2 give {A: {E: [P1,
    // P2]}}.
    Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>(16);

    for(BizRoleInfo.BizRolePerm bizRolePerm : userFunpermList) {
      appEntityPermItemMap.computeIfAbsent(bizRolePerm.getBizappid(), k -> new HashMap<>(16))
      .computeIfAbsent(bizRolePerm.getEntitytypeid(), k -> new ArrayList<>(16))
      .add(bizRolePerm.getPermitemId());
    }

    // Only the save runs inside the transaction; the entry edits above live only in this loaded
    // object and are not written when the save fails.
    TXHandle txHandle = TX.required();
    try {
      OperationResult executeOperate = OperationServiceHelper.executeOperate("save",
          "perm_bizrole", new DynamicObject[] { bizRoleObj },
          OperateOption.create());
      // Caches are cleared for the users found before the save, direct and group members alike.
      if (executeOperate.isSuccess()) {
        processInfo.append(ResManager.loadKDString("更新成功",
            "BizRoleService_20", SYS_TYPE));
        //业务角色关联的权限变化，清除拥有此业务角色的用户的组织权限缓存
        UserHasPermDimObjCache.removeCache(userIds);
        //按照用户对权限进行变化提醒
        if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
        try {
          // 清除这些用户的领域权限缓存
          FormConfigFactory.cancelShowFormRights(userIds);
        } catch (Exception ex) {
           logger.warn("[clearDynamicCache]清除领域缓存异常", ex);
        }
      }
        return true;
      }else {
        processInfo.append(getMessage3());
        recordErrorMessage(processInfo, executeOperate);
        throw new KDException(new ErrorCode(ERRORCODE_1, getErrorMessage1()),
          getErrorMessage1());
      }
    } catch (Exception e1) {
      txHandle.markRollback();
      // A failure here appends no message of its own; processInfo keeps only what was written
      // before the exception.
      return false;
    }finally {
      if(txHandle !=null) {
        txHandle.close();
      }
    }
  }

  /**
   * 将禁用权限分配到给定的业务角色中
   * @param bizRoleId 业务角色ID
   * @param bizRoleDisPermList 要分配的权限项列表
   * @param addOrRemove true为添加权限，false-移除权限
   * @param processInfo
   * @return 修改成功返回true，同时写入log
   */
  public static boolean bizRoleDisFuncPerm(Long bizRoleId,
      List<BizRoleInfo.BizRoleDisPerm> bizRoleDisPermList,
      boolean addOrRemove, StringBuilder processInfo) {
    // Follows bizRoleAssignFuncPerm over the bizroledisperm entry, but also writes the disabled
    // items for every bound user on every org row of the role before saving it.
    if(processInfo == null) processInfo = new StringBuilder();

    //业务角色信息不能为空
    if(bizRoleId == null) {
      processInfo.append(getMessage2());
      return false;
    }

    //禁用权限项信息不能为空
    if(bizRoleDisPermList == null || bizRoleDisPermList.isEmpty()
        || bizRoleDisPermList.stream().anyMatch(x -> StringUtils.isEmpty(x.getBizappid())
        || StringUtils.isEmpty(x.getEntitytypeid())
        || StringUtils.isEmpty(x.getPermitemId()))) {
      processInfo.append(ResManager.loadKDString("BizRoleDisPerm中应用ID，实体编码和权限项ID均不能为空",
          "BizRoleService_27", SYS_TYPE));
      return false;
    }

    //查找对应的业务角色对象
    DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
    if(bizRoleObj == null) {
      processInfo.append(ResManager.loadKDString("未找到业务角色",
          "BizRoleService_26", SYS_TYPE));
      return false;
    }

    //更新业务角色的权限数据
    DynamicObjectCollection bizRoleDisPermDoc =
        bizRoleObj.getDynamicObjectCollection("bizroledisperm");

    // The org rows are read so each user's disabled permissions can be written once per dimension
    // object of this role.
    DynamicObjectCollection bizRoleOrgDoc =
        bizRoleObj.getDynamicObjectCollection("bizroleorg");

    List<BizRoleInfo.BizRoleDisPerm> userFunDispermList = new ArrayList<>();

    // As in the assign method, only items that were really added or removed reach
    // userFunDispermList, and duplicates in the input are written once.
    bizRoleDisPermList.stream().forEach(x -> {
      if(addOrRemove) {
        boolean permExist = bizRoleDisPermDoc.stream().anyMatch(y -> {
          String existAppid = y.getString("bizappforbid_id");
          String existEntitytypeId = y.getString("entitytypeforbid_id");
          String existPermitemId = y.getString("permitemforbid_id");
          return x.getBizappid().equals(existAppid) && x.getEntitytypeid().equals(existEntitytypeId)
              && x.getPermitemId().equals(existPermitemId);
        });
        if (!permExist) {
          DynamicObject bizRoleDisPermRow =
              new DynamicObject(bizRoleDisPermDoc.getDynamicObjectType());
          bizRoleDisPermRow.set("bizappforbid", x.getBizappid());
          bizRoleDisPermRow.set("entitytypeforbid", x.getEntitytypeid());
          bizRoleDisPermRow.set("permitemforbid", x.getPermitemId());
          bizRoleDisPermDoc.add(bizRoleDisPermRow);
          userFunDispermList.add(x);
        }
      } else {
        Iterator<DynamicObject> ite = bizRoleDisPermDoc.iterator();
        while(ite.hasNext()) {
          DynamicObject bizRoleDisPermObj = ite.next();
          String existAppid = bizRoleDisPermObj.getString("bizappforbid_id");
          String existEntitytypeId = bizRoleDisPermObj.getString("entitytypeforbid_id");
          String existPermitemId = bizRoleDisPermObj.getString("permitemforbid_id");
          if(x.getBizappid().equals(existAppid) && x.getEntitytypeid().equals(existEntitytypeId)
              && x.getPermitemId().equals(existPermitemId)) {
            ite.remove();
            userFunDispermList.add(x);
          }
        }
      }
    });

    bizRoleObj.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
    bizRoleObj.set("modifytime", new Date());

    //查询拥有该业务角色的用户对象
    List<Long> userIds = getUsersByBizRoleID(bizRoleId);

    Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>(16);

    for(BizRoleInfo.BizRoleDisPerm bizRoleDisPerm : userFunDispermList) {
      appEntityPermItemMap.computeIfAbsent(bizRoleDisPerm.getBizappid(), k -> new HashMap<>(16))
          .computeIfAbsent(bizRoleDisPerm.getEntitytypeid(), k -> new ArrayList<>(16))
          .add(bizRoleDisPerm.getPermitemId());
    }

    //先为每个用户在业务角色的每个组织上更新禁用权限，再保存业务角色，任一失败则整个事务回滚
    TXHandle txHandle = TX.required();
    try {
      //判断是否有用户授权失败，如果有则事务失败
      boolean saveOrRemoveUserDisFuncPermResult = true;
      // With no bound users the loop is skipped and only the role save runs.
      if(userIds !=null && !userIds.isEmpty()) {
        // When nothing was actually added or removed, no user call is made.
        if(!userFunDispermList.isEmpty()) {
          // For every org row and every user, userDisFuncPerm gets a one-element org list, the
          // grouped items, the add or remove flag, the fixed "3" and the role ID; two orgs and
          // three users make six calls.
          List<Long> orgIdList = null;
          for (DynamicObject row : bizRoleOrgDoc) {
            Long dimObjId = row.getLong("org_id");
            String dimType = row.getString("dimtype");
            // A fresh one-element list is built for every call, so no call sees the org of another
            // row.
            for (Long userId : userIds) {
              orgIdList = new ArrayList<>(16);
              orgIdList.add(dimObjId);
              boolean disFunPermResult = PermissionServiceHelper.userDisFuncPerm(userId,
                  dimType, orgIdList, appEntityPermItemMap, addOrRemove,
                  "3",
                  bizRoleId
              );
              if (!disFunPermResult) {
                saveOrRemoveUserDisFuncPermResult = false;
                break;
              }
            }
            // The first false ends the inner loop, and this break ends the outer one, so no
            // further user is touched.
            if (!saveOrRemoveUserDisFuncPermResult) break;
          }
        }
      }
      //如果授权失败，事务回滚
      if(!saveOrRemoveUserDisFuncPermResult) {
        // A user failure throws before the role is saved, so the role is never saved and the catch
        // marks the transaction for rollback.
        processInfo.append(getMessage3());
        throw new KDException(new ErrorCode(ERRORCODE_2, getErrorMessage5()),
            getErrorMessage5());
      } else {
        // The role is saved only after every user call has succeeded.
        OperationResult executeOperate = OperationServiceHelper.executeOperate("save",
            "perm_bizrole", new DynamicObject[] { bizRoleObj },
            OperateOption.create());
        if (executeOperate.isSuccess()) {
          processInfo.append(ResManager.loadKDString("更新成功",
              "BizRoleService_20", SYS_TYPE));
          //业务角色关联的权限变化，清除拥有此业务角色的用户的组织权限缓存
          UserHasPermDimObjCache.removeCache(userIds);
          //按照用户对权限进行变化提醒
          if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
          try {
            // 清除这些用户的领域权限缓存
            FormConfigFactory.cancelShowFormRights(userIds);
          } catch (Exception ex) {
             logger.warn("[clearDynamicCache]清除领域缓存异常", ex);
          }
        }

          return true;
        } else {
          processInfo.append(getMessage3());
          recordErrorMessage(processInfo, executeOperate);
          throw new KDException(
              new ErrorCode(ERRORCODE_2, getErrorMessage5()),
              getErrorMessage1());
        }
      }
    } catch (Exception e1) {
      // Returns false without a message of its own, like the assign method.
      txHandle.markRollback();
      return false;
    }finally {
      if(txHandle !=null) {
        txHandle.close();
      }
    }
  }

  /**
   * 将指定用户与业务角色集合进行关联
   * @param userId 用户ID必填
   * @param assignInfo K为业务角色ID，V为授权期间，包括两个日期字段，第一个是开始时间，第二个是结束时间
   * @param processInfo
   * @return 返回true则完成授权操作同时写入log
   */
  public static boolean userBundleBizRole(Long userId, Map<Long, Object[]> assignInfo,
      StringBuilder processInfo) {
    // Binds each role in assignInfo that the user does not already hold, saving one
    // perm_userbizrole object per role; roles already held are skipped without updating their
    // period.
    if(processInfo == null) processInfo = new StringBuilder();

    //用户ID不能为空
    if(userId == null) {
      processInfo.append(getMessage1());
      return false;
    }

    // An empty map fails rather than doing nothing, so callers cannot use this method as a no-op.
    if(assignInfo == null || assignInfo.isEmpty()) {
      processInfo.append(ResManager.loadKDString("角色绑定信息不能为空",
          "BizRoleService_28", SYS_TYPE));
      return false;
    }

    // The existing bindings are read with both flags false before the transaction starts.
    List<Long> bizRoleIds = new LinkedList<>(BizRoleFunPermService.getUserBizRoleIDs(userId,false,false));

    TXHandle txHandle = TX.required();
    try {
      // One user ID and one timestamp are taken before the loop, so every binding saved in this
      // call shares the same creator and time.
      long currUserId = RequestContext.get().getCurrUserId();
      Date curTime = new Date();

      assignInfo.forEach((k, v) -> {
        if (!bizRoleIds.contains(k)) {
          DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("perm_userbizrole");
          newDObj.set("user", userId);
          newDObj.set("bizrole", k);
          //user | start | end
          Object[] bizTimeObj = new Object[3];
          bizTimeObj[0] = userId;
          // v[0] sets starttime and v[1] sets endtime only when present and non-null, so a short,
          // null or null-valued array leaves that field unset here.
          if (v != null && v.length > 0 && v[0] != null) {
            newDObj.set("starttime", v[0]);
            bizTimeObj[1] = v[0];
          }
          if (v != null && v.length > 1 && v[1] != null) {
            newDObj.set("endtime", v[1]);
            bizTimeObj[2] = v[1];
          }
          newDObj.set("creator", currUserId);
          newDObj.set("createtime", curTime);
          newDObj.set("modifier", currUserId);
          newDObj.set("modifytime", curTime);
          newDObj.set("fromtypedesc",
              "BizRoleService.userBundleBizRole");
          // Each role is saved separately inside the loop; an exception in one save ends the
          // forEach and the catch rolls back the whole transaction.
          SaveServiceHelper.save(new DynamicObject[]{newDObj});
        }
      });
      // No cache is cleared after binding here, whereas bizRoleBundleUser clears them.
      return true;
    } catch (Exception e1) {
      txHandle.markRollback();
      processInfo.append(ResManager.loadKDString("用户绑定业务角色失败",
          "BizRoleService_29", SYS_TYPE));
      return false;
    }finally {
      if(txHandle !=null) {
        txHandle.close();
      }
    }
  }

  /**
   * 将指定用户与业务角色集合解除绑定
   * @param userId 用户ID必填
   * @param bizRoleIds 业务角色ID集合
   * @param processInfo
   * @return 返回true则完成解绑操作同时写入log
   */
  public static boolean userUnBundleBizRole(Long userId, Set<Long> bizRoleIds,
      StringBuilder processInfo) {
    // Deletes only bindings the user already has according to getBizRolesByUserID; IDs the user
    // does not hold are ignored.
    if(processInfo == null) processInfo = new StringBuilder();

    if(userId == null) {
      processInfo.append(getMessage1());
      return false;
    }

    if(bizRoleIds == null || bizRoleIds.isEmpty()) {
      processInfo.append(ResManager.loadKDString("角色集合不能为空",
          "BizRoleService_30", SYS_TYPE));
      return false;
    }

    //先查询用户已绑定的业务角色，只删除存在的绑定
    List<Long> existBizRoleIds = getBizRolesByUserID(userId);

    TXHandle txHandle = TX.required();
    try {
      bizRoleIds.stream().forEach(x -> {
        // One delete call is made per role that is held, each filtered on both user and role.
        if(existBizRoleIds.contains(x)) {
          DeleteServiceHelper.delete("perm_userbizrole",
              new QFilter[]{new QFilter("user.id", "=", userId)
                  .and(new QFilter("bizrole.id", "=", x))});
        }
      });
      //清除该用户的组织权限缓存
      UserHasPermDimObjCache.removeCache(userId);
      //按照用户发送领域权限变更事件提醒
      if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
      // The user's caches are cleared even when none of the given roles was held and nothing was
      // deleted.
      try {
        // 清除该用户的领域权限缓存
        List<Long> userIds = new ArrayList<>(10);
        userIds.add(userId);
        FormConfigFactory.cancelShowFormRights(userIds);
      } catch (Exception ex) {
         logger.warn("[clearDynamicCache]清除领域缓存异常", ex);
      }
    }
      return true;
    } catch (Exception e1) {
      txHandle.markRollback();
      processInfo.append(ResManager.loadKDString("用户解除业务角色失败",
          "BizRoleService_31", SYS_TYPE));
      return false;
    }finally {
      if(txHandle !=null) {
        txHandle.close();
      }
    }
  }

  /**
   * 将指定ID的业务角色与指定用户集合进行关联
   * @param bizRoleId 业务角色ID，必填
   * @param assignInfo K为用户ID，V为授权期间，包括两个日期字段，第一个是开始时间，第二个是结束时间
   * @param processInfo
   * @return 返回true则完成授权操作同时写入log
   */
  public static boolean bizRoleBundleUser(Long bizRoleId, Map<Long, Object[]> assignInfo,
      StringBuilder processInfo) {
    // Builds all new bindings before opening the transaction and saves them in one call; users
    // already bound to the role, directly or through a group, are skipped.
    if(processInfo == null) processInfo = new StringBuilder();

    if(bizRoleId == null) {
      processInfo.append(getMessage4());
      return false;
    }

    if(assignInfo == null || assignInfo.isEmpty()) {
      processInfo.append(ResManager.loadKDString("角色绑定信息不能为空",
          "BizRoleService_28", SYS_TYPE));
      return false;
    }

    //获取此业务角色已经跟哪些用户存在绑定关系了
    List<Long> existUserIds = getUsersByBizRoleID(bizRoleId);

    // insertUserList and insertUserIdList are filled only for users that get a new binding.
    List<Object[]> insertUserList = new ArrayList<>(16);
    List<Long> insertUserIdList = new ArrayList<>(16);

    List<DynamicObject> forInsertObjs = new ArrayList<>(16);
    assignInfo.forEach((k, v) -> {
      // Unlike userBundleBizRole, no creator, modifier or fromtypedesc is set on these objects.
      if(!existUserIds.contains(k)) {
        DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("perm_userbizrole");
        newDObj.set("user", k);
        newDObj.set("bizrole", bizRoleId);
        //user | start | end
        Object[] userIdTime = new Object[3];
        userIdTime[0] = k;
        if(v != null && v.length > 0 && v[0] != null) {
          newDObj.set("starttime", v[0]);
          userIdTime[1] = v[0];
        }

        if(v != null && v.length > 1 && v[1] != null) {
          newDObj.set("endtime", v[1]);
          userIdTime[2] = v[1];
        }
        forInsertObjs.add(newDObj);
        insertUserIdList.add(k);
        insertUserList.add(userIdTime);
      }
    });

    // When every user is already bound, an empty array is saved and the caches below are still
    // cleared.
    TXHandle txHandle = TX.required();
    try {
      // Adding users clears the whole UserHasPermDimObjCache, while form caches are cleared only
      // for the users that were inserted.
      SaveServiceHelper.save(forInsertObjs.toArray(new DynamicObject[forInsertObjs.size()]));
      //业务角色关联的用户变化，清除所有用户的组织权限缓存
      UserHasPermDimObjCache.removeAllCache();
      //触发领域权限提醒
      if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
      try {
        // 业务角色关联的用户增加，清除这些用户的领域权限缓存
        FormConfigFactory.cancelShowFormRights(insertUserIdList);
        FormConfigFactory.cancelShowFormDataRights(insertUserIdList);
      } catch (Exception ex) {
         logger.warn("[clearDynamicCache]清除领域缓存", ex);
      }
    }
      return true;
    } catch (Exception e1) {
      txHandle.markRollback();
      processInfo.append(ResManager.loadKDString("业务角色绑定用户失败",
          "BizRoleService_32", SYS_TYPE));
      return false;
    }finally {
      if(txHandle !=null) {
        txHandle.close();
      }
    }
  }

  /**
   * 将指定ID的业务角色与指定用户集合解除绑定
   * @param bizRoleId 业务角色ID，必填
   * @param userIds 业务角色关联的用户ID集合
   * @param processInfo
   * @return 返回true则完成解绑操作并写入log
   */
  public static boolean bizRoleUnBundleUser(Long bizRoleId, Set<Long> userIds,
      StringBuilder processInfo) {
    // Removes bindings between the role and the given users, but only for users that
    // getUsersByBizRoleID reports as bound.
    if(processInfo == null) processInfo = new StringBuilder();

    if(bizRoleId == null) {
      processInfo.append(getMessage4());
      return false;
    }

    if(userIds == null || userIds.isEmpty()) {
      processInfo.append(ResManager.loadKDString("用户ID集合不能为空",
          "BizRoleService_33", SYS_TYPE));
      return false;
    }

    // A user bound only through a group is in the existing set, yet the delete below removes only
    // direct perm_userbizrole rows, so that user stays bound.
    List<Long> existUserIds = getUsersByBizRoleID(bizRoleId);

    List<Long> deleteUserList = userIds.stream().filter(userId ->
      existUserIds.contains(userId)).collect(Collectors.toList());

    TXHandle txHandle = TX.required();
    try {
      // One delete call is made per user to be removed.
      deleteUserList.stream().forEach(x -> DeleteServiceHelper.delete("perm_userbizrole",
          new QFilter[]{new QFilter("user.id",
              "=", x).and(new QFilter("bizrole.id",
              "=", bizRoleId))}));
      //业务角色关联的用户变化，清除所有用户的组织权限缓存
      UserHasPermDimObjCache.removeAllCache();
      //按照单据和用户发送领域权限变更提醒给前端
      if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
      try {
        // 业务角色关联的用户减少，清除这些用户的领域权限缓存
        FormConfigFactory.cancelShowFormRights(deleteUserList);
        FormConfigFactory.cancelShowFormDataRights(deleteUserList);
      } catch (Exception ex) {
         logger.warn("[clearDynamicCache]清除领域缓存异常", ex);
      }
    }
      return true;
    } catch (Exception e1) {
      txHandle.markRollback();
      processInfo.append(ResManager.loadKDString("业务角色解除用户绑定失败",
          "BizRoleService_34", SYS_TYPE));
      return false;
    }finally {
      if(txHandle !=null) {
        txHandle.close();
      }
    }
  }


  /**
   * 解绑某个业务角色相关的所有用户绑定
   * @param bizRoleId 业务角色ID，必填
   * @param processInfo
   * @return 成功返回true，并写入log
   */
  public static boolean clearBizRoleUserBundingByBizRoleId(Long bizRoleId,
      StringBuilder processInfo) {
    // Removes every direct perm_userbizrole row for the role and clears the caches.
    if(processInfo == null) processInfo = new StringBuilder();

    if(bizRoleId == null) {
      processInfo.append(getMessage4());
      return false;
    }

    // Existing users are read before the delete, because once the bindings are gone their
    // form-right caches could no longer be located.
    List<Long> existUserIds = getUsersByBizRoleID(bizRoleId);

    TXHandle txHandle = TX.required();
    try {
      // Only the direct binding table is filtered by the role here; group-role links in
      // t_perm_usrgrpbizrole are not touched.
      DeleteServiceHelper.delete("perm_userbizrole",
          new QFilter[]{new QFilter("bizrole.id",
              "=", bizRoleId)});
      //业务角色关联的用户变化，清除所有用户的组织权限缓存
      UserHasPermDimObjCache.removeAllCache();
      //按照用户和单据方式触发领域权限变化提醒消息到前台
      if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
      try {
        // 清除原先绑定此业务角色的用户的领域权限缓存
        FormConfigFactory.cancelShowFormRights(existUserIds);
        FormConfigFactory.cancelShowFormDataRights(existUserIds);
      } catch (Exception ex) {
         logger.warn("[clearDynamicCache]清除领域缓存异常", ex);
      }
    }
      return true;
    } catch (Exception e1) {
      txHandle.markRollback();
      processInfo.append(ResManager.loadKDString("业务角色解除对应的所有用户绑定失败",
          "BizRoleService_35", SYS_TYPE));
      return false;
    }finally {
      if(txHandle !=null) {
        txHandle.close();
      }
    }
  }

  /**
   * 用户移除所有业务角色绑定关系
   * @param userId 用户ID，必填
   * @param processInfo
   * @return 返回true并写入log
   */
  public static boolean clearBizRoleUserBundingByUserId(Long userId,
      StringBuilder processInfo) {
    // Deletes all of the user's direct perm_userbizrole rows; no cache is cleared here.
    if(processInfo == null) processInfo = new StringBuilder();

    if(userId == null) {
      processInfo.append(getMessage1());
      return false;
    }

    TXHandle txHandle = TX.required();
    try {
      DeleteServiceHelper.delete("perm_userbizrole",
          new QFilter[]{new QFilter("user.id",
              "=", userId)});

      return true;
    } catch (Exception e1) {
      txHandle.markRollback();
      processInfo.append(ResManager.loadKDString("用户解除所有业务角色绑定失败",
          "BizRoleService_36", SYS_TYPE));
      return false;
    }finally {
      if(txHandle !=null) {
        txHandle.close();
      }
    }
  }

  /**
   * 删除指定ID的业务角色
   * @param bizRoleId 业务角色ID，必填
   * @param processInfo
   * @return 修改成功返回true，并写入log
   */
  public static boolean delBizRoleById(Long bizRoleId,
      StringBuilder processInfo) {
    // Clears the role's user bindings and then deletes the role under one outer transaction
    // handle; a false from the clear call or a failed delete throws to reach the catch.
    if(processInfo == null) processInfo = new StringBuilder();

    if(bizRoleId == null) {
      processInfo.append(getMessage2());
      return false;
    }

    // The full object is loaded because the delete operation is given the loaded entity, not just
    // the ID.
    DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
    if(bizRoleObj == null) {
      processInfo.append(ResManager.loadKDString("未找到可以删除的业务角色",
          "BizRoleService_37", SYS_TYPE));
      return false;
    }

    TXHandle txHandle = TX.required();
    try {
      // The clear call opens its own handle and clears caches on success, so those caches stay
      // cleared even when the delete later fails and rolls back.
      boolean clearResult = clearBizRoleUserBundingByBizRoleId(bizRoleId, processInfo);

      // The clear call has already written its failure message, and the catch then appends the
      // delete-failure message as well.
      if(!clearResult) {
        throw new KDException(new ErrorCode(ERRORCODE_3, getErrorMessage7()),
            getErrorMessage7());
      }

      // The delete runs as the entity's delete operation, so its failures are reported through
      // OperationResult and recordErrorMessage.
      OperationResult executeOperate = OperationServiceHelper.executeOperate("delete",
          "perm_bizrole", new DynamicObject[] { bizRoleObj },
          OperateOption.create());

      if (executeOperate.isSuccess()) {
        processInfo.append(ResManager.loadKDString("删除成功",
            "BizRoleService_38", SYS_TYPE));
        return true;
      }else {
        processInfo.append(ResManager.loadKDString("删除失败",
            "BizRoleService_39", SYS_TYPE));
        recordErrorMessage(processInfo, executeOperate);
        throw new KDException(new ErrorCode(ERRORCODE_3, getErrorMessage8()),
            getErrorMessage8());
      }
    } catch (Exception e1) {
      txHandle.markRollback();
      processInfo.append(getErrorMessage8());
      return false;
    }finally {
      if(txHandle !=null) {
        txHandle.close();
      }
    }
  }



  /**
   * 删除指定编号的业务角色
   * @param number 业务角色编码必填
   * @param processInfo
   * @return 修改成功返回true，并写入log
   */
  public static boolean delBizRoleByNum(String number, StringBuilder processInfo) {
    // Only a null number is rejected here.
    if(processInfo == null) processInfo = new StringBuilder();

    if(number == null) {
      processInfo.append(ResManager.loadKDString("业务角色number不能为空",
          "BizRoleService_40", SYS_TYPE));
      return false;
    }

    // Loading with only the id field is enough to resolve the number to a primary key.
    DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle("perm_bizrole", "id",
        new QFilter[]{new QFilter("number",
            "=", number)});
    if(bizRoleObj == null) {
      processInfo.append(ResManager.loadKDString("未找到可以删除的业务角色",
          "BizRoleService_37", SYS_TYPE));
      return false;
    }

    //重新加载所有字段，方便删除时获取全量的字段值
    bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleObj.getPkValue(), "perm_bizrole");
    if(bizRoleObj == null) {
      processInfo.append(ResManager.loadKDString("未找到可以删除的业务角色",
          "BizRoleService_37", SYS_TYPE));
      return false;
    }

    // From here on it follows delBizRoleById, with the ID taken from the fully loaded object.
    TXHandle txHandle = TX.required();
    try {
      boolean clearResult = clearBizRoleUserBundingByBizRoleId(bizRoleObj.getLong("id"), processInfo);

      if(!clearResult) {
        throw new KDException(new ErrorCode("delBizRoleByNum", getErrorMessage7()),
            getErrorMessage7());
      }

      OperationResult executeOperate = OperationServiceHelper.executeOperate("delete",
          "perm_bizrole", new DynamicObject[] { bizRoleObj },
          OperateOption.create());

      if (executeOperate.isSuccess()) {
        processInfo.append(ResManager.loadKDString("删除成功",
            "BizRoleService_38", SYS_TYPE));
        return true;
      }else {
        processInfo.append(ResManager.loadKDString("删除失败",
            "BizRoleService_39", SYS_TYPE));
        recordErrorMessage(processInfo, executeOperate);
        throw new KDException(new ErrorCode("delBizRoleByNum", getErrorMessage8()),
            getErrorMessage8());
      }
    } catch (Exception e1) {
      txHandle.markRollback();
      processInfo.append(getErrorMessage8());
      return false;
    }finally {
      if(txHandle !=null) {
        txHandle.close();
      }
    }
  }

  /**
   * 按照用户获取某个主数据维度的业务角色
   * @param userId 查询的用户ID
   * @param dimType 查询的用户主数据类型
   * @param dimObjIds 查询的主数据ID集合
   * @param orgViewNum 查询组织时必须有值，表示组织视图编码
   * @return 业务角色ID集合
   */
  public static Set<Long> getBizRoleIdsByUserAndDim(Long userId, String dimType,
      List<Long> dimObjIds,
      String orgViewNum) {
    // Returns the user's business roles whose org rows of dimType name one of dimObjIds, or name
    // a superior org of one of them in orgViewNum with the include-sub flag;
    // empty input or no business roles returns an empty set.
    if(dimObjIds == null || dimObjIds.isEmpty()) return new HashSet<>(0);

    if (StringUtils.isEmpty(dimType)) return new HashSet<>(0);

    // For bos_org an org view number is required because superior orgs are looked up in that view;
    // without it the method logs and returns an empty set.
    if("bos_org".equals(dimType) && StringUtils.isEmpty(orgViewNum)) {
      logger.error(
          "kd.bos.permission.cache.BizRoleService.getBizRoleIdsByUserAndDim(Long, String, List<Long>, Long): orgViewId is invalid.");
      return new HashSet<>(0);
    }

    Set<Long> resultIds = new HashSet<>(8);

    // All permission caches are cleared on every call before the roles are read.
    PermissionServiceHelper.clearAllCache();

    //获取用户拥有的业务角色
    List<Long> bizRolesByUserID = BizRoleService.getBizRolesByUserID(userId);

    // A user with no business roles skips every query and gets an empty set.
    if(bizRolesByUserID != null && !bizRolesByUserID.isEmpty()) {
      //查询每个业务角色关联的维度对象及是否包含下级（按主数据类型过滤）
      SqlBuilder bizRoleOrgQuery = new SqlBuilder();
      // fid holds the business role ID and forgid the dimension object ID; the role IDs go through
      // appendIn and dimType is bound as a parameter.
      bizRoleOrgQuery.append("select fid, forgid, fisincludesuborg from t_perm_bizroleorg where", new Object[0]);
      bizRoleOrgQuery.appendIn("fid", bizRolesByUserID.toArray());
      bizRoleOrgQuery.append(" and fdimtype = ? ", new Object[]{dimType});

      Map<Long, Set<Long>> orgAndBizRoleMap = new HashMap<>(8);
      Map<Long, Set<Long>> orgAndIncludeSubBizRoleMap = new HashMap<>(8);

      // The handler fills orgAndBizRoleMap as a side effect and returns whether any row carries
      // the include-sub flag, so a single query serves both purposes.
      Boolean existIncludeSubFlag = DB.query(DBRoute.permission, bizRoleOrgQuery, new ResultSetHandler<Boolean>(){
        @Override
        public Boolean handle(ResultSet rs) throws Exception{
          Boolean includeSubFlag = false;
          while(rs.next()) {
            Long bizRoleId = rs.getLong("fid");
            Long dimObjId = rs.getLong("forgid");
            Boolean includeSub = rs.getBoolean("fisincludesuborg");
            if(Boolean.TRUE.equals(includeSub)) {
              includeSubFlag = true;
              orgAndIncludeSubBizRoleMap.computeIfAbsent(dimObjId, k -> new HashSet<>(8)).add(bizRoleId);
            }
            orgAndBizRoleMap.computeIfAbsent(dimObjId, k -> new HashSet<>(8)).add(bizRoleId);
          }

          return includeSubFlag;
        }
      });

      // Example: querying org 30, whose superiors are 20 and 10, with R1 on org 10 flagged and R2
      // on org 30 unflagged gives the set {30, 20, 10} and the result {R1, R2}.
      Set<Long> allSupOrgIds = new HashSet<>();

      //多个包含下级的组织共用一次上级组织查询
      if(Boolean.TRUE.equals(existIncludeSubFlag)) {
        //如果存在包含下级的组织，就获取所有查询组织的上级组织
        Map<Long, List<Long>> allSupOrgMap = OrgUnitServiceHelper.getAllSuperiorOrgs(orgViewNum, dimObjIds);

        // Each key is added together with its superiors, so a queried org that has no superiors
        // still enters the set.
        if(allSupOrgMap != null && !allSupOrgMap.isEmpty()) {
          for (Map.Entry<Long, List<Long>> entry : allSupOrgMap.entrySet()) {
            Long curKeyOrgId = entry.getKey();
            List<Long> supOrgIds = entry.getValue();

            allSupOrgIds.add(curKeyOrgId);

            if (supOrgIds != null && !supOrgIds.isEmpty()) {
              allSupOrgIds.addAll(supOrgIds);
            }
          }
        }
      }

      //除上级组织外，所有直接查询的维度对象也得加入
      allSupOrgIds.addAll(dimObjIds);

      // A role is kept when any of its org rows names a queried ID, or names a superior org in the
      // collected set with the include-sub flag; a role with several matching rows is added once
      // because resultIds is a set.
      for(Map.Entry<Long, Set<Long>> entry : orgAndBizRoleMap.entrySet()) {
        Long dimObjId = entry.getKey();
        Set<Long> bizRoleIds = entry.getValue();

        if(bizRoleIds == null || bizRoleIds.isEmpty()) continue;
        if(dimObjIds.contains(dimObjId)) {
          resultIds.addAll(bizRoleIds);
        } else if(allSupOrgIds.contains(dimObjId) && orgAndIncludeSubBizRoleMap.containsKey(dimObjId)) {
          resultIds.addAll(orgAndIncludeSubBizRoleMap.get(dimObjId));
        }
      }

      return resultIds;
    } else {
      return new HashSet<>(0);
    }

  }
}
