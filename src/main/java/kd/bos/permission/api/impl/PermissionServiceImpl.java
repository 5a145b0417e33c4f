/*
 * The module's PermissionService. getAllPermOrgs gathers the dimension objects on which a user
 * holds a permission item from the three ways a user gets one:
 *  - common roles, assigned directly or through user groups
 *    (CommRoleFunPermService.cacheGetHasPermDimObj, which rests on PermRoleHelper.getGetHasPermDimObj);
 *  - direct grants (DirectAuthorizeHelper.cacheGetHasPermDimObj; without an app, the same rows of
 *    t_perm_userpermdetail for any app);
 *  - business roles (BizRoleService): a business role grants the item on its own dimension objects
 *    when one of its enabled common roles or its own function permissions carries the item and the
 *    business role has not disabled it.
 * A grant that includes subordinates counts once per object; with includeSubOrgs on the org
 * dimension it is expanded through the org view, and a grant on the root org that includes
 * subordinates means all orgs. A full-function (super) user holds every item on all orgs.
 */
package kd.bos.permission.api.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.CommRoleFunPermService;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

public class PermissionServiceImpl implements PermissionService {

    private static final String DIM_ORG = "bos_org";
    /** The org view the module takes when none is given. */
    private static final String DEFAULT_ORG_VIEW = "15";

    @Override
    public HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgViewNumber, boolean includeSubOrgs,
            String appId, String entityNum, String permItemId) {
        HasPermOrgResult result = new HasPermOrgResult();
        if (userId <= 0 || StringUtils.isEmpty(dimType) || StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(permItemId)) {
            return result;
        }
        if (PermCommonUtil.isSuperUser(userId)) {
            result.setHasAllOrgPerm(true);
            return result;
        }
        // Grants store the entity of the dimension (e.g. bos_org); a control-type number is
        // turned into it.
        String dimEntity = PermCommonUtil.getSuitableDimType(dimType)[1];
        if (StringUtils.isEmpty(dimEntity)) {
            dimEntity = dimType;
        }
        String app = StringUtils.isEmpty(appId) ? null : appId;

        // dimension object id -> "1" when a grant on it includes subordinates, else "0"
        Map<Long, String> dimObjs = new HashMap<>(16);
        merge(dimObjs, CommRoleFunPermService.cacheGetHasPermDimObj(userId, dimEntity, app, entityNum, permItemId));
        merge(dimObjs, app == null ? directGrantsOfAnyApp(userId, dimEntity, entityNum, permItemId)
                : DirectAuthorizeHelper.cacheGetHasPermDimObj(userId, dimEntity, app, entityNum, permItemId));
        merge(dimObjs, bizRoleGrants(userId, dimEntity, app, entityNum, permItemId));

        Set<Long> ids = new LinkedHashSet<>(dimObjs.keySet());
        if (includeSubOrgs && DIM_ORG.equals(dimEntity)) {
            List<Long> withSub = new ArrayList<>(8);
            dimObjs.forEach((id, sub) -> {
                if ("1".equals(sub)) {
                    withSub.add(id);
                }
            });
            if (!withSub.isEmpty()) {
                if (withSub.contains(OrgUnitServiceHelper.getRootOrgId())) {
                    result.setHasAllOrgPerm(true);
                } else {
                    String view = StringUtils.isEmpty(orgViewNumber) ? DEFAULT_ORG_VIEW : orgViewNumber;
                    List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(view, withSub, false, true);
                    if (subOrgs != null) {
                        ids.addAll(subOrgs);
                    }
                }
            }
        }
        result.getHasPermOrgs().addAll(ids);
        return result;
    }

    /** Adds the objects of from to into. */
    private static void merge(Map<Long, String> into, Map<Long, String> from) {
        if (from != null) {
            from.forEach((id, sub) -> add(into, id, sub));
        }
    }

    /** Adds one object with its include-subordinates flag; a flag "1" is never replaced by "0". */
    private static void add(Map<Long, String> into, Long id, String sub) {
        if (!"1".equals(into.get(id))) {
            String flag = sub == null ? "" : sub.trim();
            into.put(id, "1".equals(flag) || "true".equalsIgnoreCase(flag) ? "1" : "0");
        }
    }

    /** The user's direct grants of the item in any app (DirectAuthorizeHelper asks for one app). */
    private static Map<Long, String> directGrantsOfAnyApp(long userId, String dimEntity, String entityNum, String permItemId) {
        String sql = "select fdimid, fisincludesub from t_perm_userpermdetail"
                + " where fuserid = ? and fentitytypeid = ? and fpermitemid = ? and fdimid > 0 and fdimtype = ?";
        Map<Long, String> map = new HashMap<>(8);
        DB.query(DBRoute.permission, sql, new Object[]{userId, entityNum, permItemId, dimEntity}, rs -> {
            while (rs.next()) {
                add(map, rs.getLong("fdimid"), rs.getString("fisincludesub"));
            }
            return null;
        });
        return map;
    }

    /** The dimension objects of the user's business roles that grant the item. */
    private static Map<Long, String> bizRoleGrants(long userId, String dimEntity, String app, String entityNum, String permItemId) {
        Map<Long, String> map = new HashMap<>(8);
        List<Long> bizRoleIds = BizRoleService.getBizRolesByUserID(userId);
        if (bizRoleIds == null || bizRoleIds.isEmpty()) {
            return map;
        }
        // enabled common roles reached through the user's business roles that carry the item
        Map<String, Object> commParam = new HashMap<>(4);
        commParam.put("appId", app);
        commParam.put("entityNum", entityNum);
        commParam.put("permItemId", permItemId);
        Set<String> itemRoleIds = new HashSet<>(PermRoleHelper.getRoleIdByAppEntPermItem(commParam));
        itemRoleIds.retainAll(BizRoleService.getCommRoleIdsByUserID(userId));

        for (Long bizRoleId : bizRoleIds) {
            BizRoleInfo info = BizRoleService.getBizRoleInfoById(bizRoleId);
            if (info == null || info.getBizRoleOrgList() == null || info.getBizRoleOrgList().isEmpty()) {
                continue;
            }
            boolean granted = info.getCommonRoleList() != null
                    && info.getCommonRoleList().stream().anyMatch(r -> itemRoleIds.contains(r.getCommroleId()));
            if (!granted) {
                granted = BizRoleService.getBizRolePermByBizRoleId(bizRoleId).stream()
                        .anyMatch(p -> matches(p.getBizappid(), p.getEntitytypeid(), p.getPermitemId(), app, entityNum, permItemId));
            }
            if (!granted || BizRoleService.getBizRoleDisPermByBizRoleId(bizRoleId).stream()
                    .anyMatch(p -> matches(p.getBizappid(), p.getEntitytypeid(), p.getPermitemId(), app, entityNum, permItemId))) {
                continue;
            }
            for (BizRoleInfo.BizRoleOrg org : info.getBizRoleOrgList()) {
                if (org.getOrgId() != null && org.getOrgId() != 0L && Objects.equals(dimEntity, org.getDimType())) {
                    add(map, org.getOrgId(), org.isIncludeSub() ? "1" : "0");
                }
            }
        }
        return map;
    }

    private static boolean matches(String rowApp, String rowEntity, String rowItem, String app, String entityNum, String permItemId) {
        return (app == null || app.equals(rowApp)) && entityNum.equals(rowEntity) && permItemId.equals(rowItem);
    }
}
