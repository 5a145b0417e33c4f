/*
 * Builds and runs SQL queries that gather field-permission rows for users. Each row is keyed by
 * app, entity, dimension type and dimension id, and carries a field name and control mode. There
 * are seven paths: direct user roles, user-group roles, and user or user-group business roles that
 * resolve to general roles. Each path reads either field-permission details or field-permission
 * schemes. Every method builds a SqlBuilder with the same eight aliased output columns and appends
 * only the optional filters the request supplies. It then passes the builder and a path label to
 * wrapUserDimFieldPermResult and logs its own elapsed time when that exceeds 100 ms. The only
 * shared state is the static logger.
 */
package kd.bos.permission.cache.helper;
import java.util.Set;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;
import kd.sdk.annotation.SdkInternal;

/**
 * 角色辅助查询类
 *
 */
@SdkInternal // 仅供内部使用
public class PermRoleHelper {

    /**
     * Shared by every method, and written to only when a method's elapsed time is over 100 ms.
     */
    private static final Log logger = LogFactory.getLog(PermRoleHelper.class);

    /* 用户组-业务角色-通用角色的字段权限明细 */
    private static GetUserDimFieldPermResp usrGrpBizComRoleMx(GetUserDimFieldPermReq req) {
        // The clock starts before the SQL is built, so the measured time covers both building the
        // query and the wrapUserDimFieldPermResult call.
        long time1 = System.currentTimeMillis();

        SqlBuilder sb = new SqlBuilder();
        // Every method aliases its output to the same names in the same order: fuserid, fappid,
        // fentnum, fdimtype, fdimid, fincludesub, ffieldname, fcontrolmode. One result wrapper can
        // then read rows from any path, so keep these aliases aligned when editing any select.
        sb.append("select ugs.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, bo.fdimtype, bo.forgid fdimid, bo.fisincludesuborg fincludesub, fpd.ffieldname , fpd.fcontrolmode");
        sb.append(" from t_perm_usrgrpbizrole ugb");
        // Expands each user-group binding to the group's member users, so a group of five members
        // yields five rows for each matching permission.
        sb.append(" inner join t_sec_usergroupstaff ugs on ugb.fusrgrpid = ugs.fusergroupid");
        // Dimension type, org id and include-sub flag come from the business role's org rows.
        // Because this is an inner join, a business role with no org row contributes nothing.
        sb.append(" inner join t_perm_bizroleorg bo on ugb.fbizroleid = bo.fid");
        // Resolves the business role to its general roles. Those general roles, not the business
        // role, own the field permissions joined next.
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = ugb.fbizroleid");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = bcr.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        // Keeps only enabled general roles (fenable '1'); rows from a disabled role are dropped
        // even if its permission rows remain.
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
        // The constant true condition lets every optional filter below begin with " and ",
        // whichever subset of them is applied.
        sb.append(" where 1=1 ");

        Long singleBizRoleId = req.getSingleBizRoleId();
        // The filter applies only for a non-null, positive id, which is bound as a parameter. A
        // null, zero or negative id leaves every business role in scope.
        if (null != singleBizRoleId && singleBizRoleId.longValue() > 0) {
            sb.append(" and ugb.fbizroleid = ? ", new Object[] { singleBizRoleId });
        }
        Set<Long> userIdSet = req.getUserIdSet();
        // Each set filter is skipped when its set is null or empty, so an empty set means no
        // restriction rather than no match. For example, userIdSet {1001, 1002} restricts
        // ugs.fuserid to those two values.
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and ugs.fuserid ", userIdSet.toArray());
        }
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // App and entity filters act on the detail table's fbizappid and fentitytypeid, which
            // appear in the output as fappid and fentnum.
            sb.appendIn(" and fpd.fbizappid ", appIdSet.toArray());
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and fpd.fentitytypeid ", entityNumSet.toArray());
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // Dimension filters act on the business role's org rows, the same columns that feed
            // fdimtype and fdimid in the output.
            sb.appendIn(" and bo.fdimtype ", dimTypeSet.toArray());
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and bo.forgid ", dimIdSet.toArray());
        }

        // The builder and a label naming this path go to wrapUserDimFieldPermResult, which
        // produces the response. The label differs from the log key below only in using '.' where
        // the key uses '_'.
        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpBizComRoleMx", sb);

        long time2 = System.currentTimeMillis();
        long timeused = time2 - time1;
        // A call taking 150 ms logs a line break followed by
        // "PermRoleHelper_usrGrpBizComRoleMx_timeused，150ms"; a call taking 100 ms or less logs
        // nothing.
        if (timeused > 100) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_usrGrpBizComRoleMx", timeused);
        }

        return resp;
    }

    /* 用户-通用角色的字段权限明细 */
    private static GetUserDimFieldPermResp userComRoleMx(GetUserDimFieldPermReq req) {
        long time1 = System.currentTimeMillis();

        SqlBuilder sb = new SqlBuilder();
        // A direct user-role binding carries its own dimension columns, so this path needs no
        // business-role org join, and its dimension filters target ur.
        sb.append("select ur.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, ur.fdimtype, ur.forgid fdimid, ur.fisincludesuborg fincludesub, fpd.ffieldname, fpd.fcontrolmode");
        sb.append(" from t_perm_userrole ur");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = ur.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        // Enabled-role check, as in the other paths; only general roles with fenable '1'
        // contribute.
        sb.append(" inner join t_perm_role kk on kk.fid = ur.froleid and kk.fenable='1' ");
        sb.append(" where 1=1 ");

        // No business role takes part in this path, so a singleBizRoleId in the request does not
        // narrow this query.
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and ur.fuserid ", userIdSet.toArray());
        }
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and fpd.fbizappid ", appIdSet.toArray());
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and fpd.fentitytypeid ", entityNumSet.toArray());
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            sb.appendIn(" and ur.fdimtype ", dimTypeSet.toArray());
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and ur.forgid ", dimIdSet.toArray());
        }

        // Same wrapper call as the other paths, labelled for this direct user-role detail query.
        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResult(req, "PermRoleHelper.userComRoleMx", sb);

        long time2 = System.currentTimeMillis();
        long timeused = time2 - time1;
        // Same 100 ms threshold; only this path's key differs in the log line.
        if (timeused > 100) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_userComRoleMx", timeused);
        }

        return resp;
    }

    /* 用户-业务角色-通用角色的字段权限明细 */
    private static GetUserDimFieldPermResp userBizComRoleMx(GetUserDimFieldPermReq req) {
        long time1 = System.currentTimeMillis();

        SqlBuilder sb = new SqlBuilder();
        // Same columns as the user-group business-role detail query, but users come straight from
        // the user's business-role binding rather than from group membership.
        sb.append("select ubr.fuserid, fpd.fbizappid fappid, fpd.fentitytypeid fentnum, bo.fdimtype, bo.forgid fdimid, bo.fisincludesuborg fincludesub, fpd.ffieldname, fpd.fcontrolmode");
        sb.append(" from t_perm_userbizrole ubr");
        // Dimension columns again come from the business role's org rows. A user bound to a
        // business role that has two org rows gets each permission twice, once per org.
        sb.append(" inner join t_perm_bizroleorg bo on ubr.fbizroleid = bo.fid");
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = ubr.fbizroleid");
        sb.append(" inner join t_perm_rolefieldperm rfp on rfp.froleid = bcr.froleid");
        sb.append(" inner join t_perm_fieldpermdetail fpd on fpd.fid = rfp.ffieldpermid");
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
        sb.append(" where 1=1 ");

        Long singleBizRoleId = req.getSingleBizRoleId();
        if (null != singleBizRoleId && singleBizRoleId.longValue() > 0) {
            // Narrows to one business role on the user binding, with the same positive-id rule as
            // the group path.
            sb.append(" and ubr.fbizroleid = ? ", new Object[] { singleBizRoleId });
        }
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // User filter on the binding's own user column, since no group expansion happens here.
            sb.appendIn(" and ubr.fuserid ", userIdSet.toArray());
        }
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and fpd.fbizappid ", appIdSet.toArray());
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and fpd.fentitytypeid ", entityNumSet.toArray());
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            sb.appendIn(" and bo.fdimtype ", dimTypeSet.toArray());
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and bo.forgid ", dimIdSet.toArray());
        }

        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResult(req, "PermRoleHelper.userBizComRoleMx", sb);

        long time2 = System.currentTimeMillis();
        long timeused = time2 - time1;
        if (timeused > 100) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_userBizComRoleMx", timeused);
        }

        return resp;
    }

    /* 用户组-通用角色的字段权限方案 */
    private static GetUserDimFieldPermResp usrGrpComRoleFieldFps(GetUserDimFieldPermReq req) {
        long time1 = System.currentTimeMillis();

        SqlBuilder sb = new SqlBuilder();
        // Scheme path. App and entity come from the role-to-scheme link d, while field name and
        // control mode come from the scheme detail rows f.
        sb.append("select b.fuserid, d.fappid, d.fentnum, a.fdimtype, a.fdimid fdimid, a.fincludesub fincludesub, f.ffieldname, f.fcontrolmode ");
        sb.append(" from t_perm_usrgrprole a");
        // Group members are expanded exactly as in the detail paths, giving one row per member
        // user.
        sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        // Detail rows are matched by sharing the scheme's own fid.
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ");
        // Only schemes with ffieldfrom '2' and fenable '1' are read; the role's enable flag is
        // checked separately through kk.
        sb.append(" where e.ffieldfrom = '2' and e.fenable = '1' ");

        // This path has no business role, so singleBizRoleId is not consulted.
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and b.fuserid ", userIdSet.toArray());
        }
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // App and entity filters act on the role-scheme link d, unlike the detail paths, which
            // filter the permission detail table.
            sb.appendIn(" and d.fappid ", appIdSet.toArray());
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and d.fentnum ", entityNumSet.toArray());
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // Dimension type, id and include-sub flag are read from the group-role binding itself.
            sb.appendIn(" and a.fdimtype ", dimTypeSet.toArray());
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and a.fdimid ", dimIdSet.toArray());
        }

        // Wrapper call labelled for the group general-role scheme query.
        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpComRoleFieldFps", sb);

        long time2 = System.currentTimeMillis();
        long timeused = time2 - time1;
        if (timeused > 100) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_usrGrpComRoleFieldFps", timeused);
        }

        return resp;
    }

    /* 用户组-业务角色-通用角色的字段权限方案 */
    private static GetUserDimFieldPermResp usrGrpBizComRoleFieldFps(GetUserDimFieldPermReq req) {
        long time1 = System.currentTimeMillis();

        SqlBuilder sb = new SqlBuilder();
        // Dimension columns come from the business role's org rows c, while field rows come
        // through the business role's general roles and their schemes.
        sb.append("select b.fuserid, d.fappid, d.fentnum, c.fdimtype, c.forgid fdimid, c.fisincludesuborg fincludesub, f.ffieldname, f.fcontrolmode");
        sb.append(" from t_perm_usrgrpbizrole a");
        sb.append(" inner join t_sec_usergroupstaff b on a.fusrgrpid = b.fusergroupid");
        sb.append(" inner join t_perm_bizroleorg c on a.fbizroleid = c.fid");
        sb.append(" inner join t_perm_bizrolecomrole bcr on bcr.fid = a.fbizroleid");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = bcr.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = bcr.froleid and kk.fenable='1' ");
        // Same scheme filter as the other scheme paths: ffieldfrom '2' and an enabled scheme.
        sb.append(" where e.ffieldfrom = '2' and e.fenable = '1' ");

        Long singleBizRoleId = req.getSingleBizRoleId();
        if (null != singleBizRoleId && singleBizRoleId.longValue() > 0) {
            // Business-role narrowing is applied to the group's business-role binding a.
            sb.append(" and a.fbizroleid = ? ", new Object[] { singleBizRoleId });
        }
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and b.fuserid ", userIdSet.toArray());
        }
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and d.fappid ", appIdSet.toArray());
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and d.fentnum ", entityNumSet.toArray());
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // Dimension filters use c, matching the columns selected as fdimtype and fdimid.
            sb.appendIn(" and c.fdimtype ", dimTypeSet.toArray());
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and c.forgid ", dimIdSet.toArray());
        }

        // Wrapper call labelled for the group business-role scheme query.
        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResult(req, "PermRoleHelper.usrGrpBizComRoleFieldFps", sb);

        long time2 = System.currentTimeMillis();
        long timeused = time2 - time1;
        if (timeused > 100) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_usrGrpBizComRoleFieldFps", timeused);
        }

        return resp;
    }

    /* 用户-通用角色的字段权限方案 */
    private static GetUserDimFieldPermResp userComRoleFieldFps(GetUserDimFieldPermReq req) {
        long time1 = System.currentTimeMillis();

        SqlBuilder sb = new SqlBuilder();
        // Direct user-role scheme path; dimension values come from the user-role row a.
        sb.append("select a.fuserid, d.fappid, d.fentnum, a.fdimtype, a.forgid fdimid, a.fisincludesuborg fincludesub, f.ffieldname, f.fcontrolmode");
        sb.append(" from t_perm_userrole a ");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = a.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = a.froleid and kk.fenable='1' ");
        // Only enabled schemes with ffieldfrom '2' contribute; disabled general roles are excluded
        // by the kk join.
        sb.append(" where e.ffieldfrom = '2' and e.fenable = '1' ");

        // No business role takes part here, so only the set filters apply.
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and a.fuserid ", userIdSet.toArray());
        }
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and d.fappid ", appIdSet.toArray());
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and d.fentnum ", entityNumSet.toArray());
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // Dimension filters act on the user-role row, the source of this path's dimension
            // columns.
            sb.appendIn(" and a.fdimtype ", dimTypeSet.toArray());
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and a.forgid ", dimIdSet.toArray());
        }

        // Wrapper call labelled for the direct user-role scheme query.
        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResult(req, "PermRoleHelper.userComRoleFieldFps", sb);

        long time2 = System.currentTimeMillis();
        long timeused = time2 - time1;
        if (timeused > 100) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_userComRoleFieldFps", timeused);
        }

        return resp;
    }

    /* 用户-业务角色-通用角色的字段权限方案 */
    private static GetUserDimFieldPermResp userBizComRoleFieldFps(GetUserDimFieldPermReq req) {
        long time1 = System.currentTimeMillis();

        SqlBuilder sb = new SqlBuilder();
        // User business-role scheme path; dimension values come from the business role's org rows
        // b.
        sb.append("select a.fuserid, d.fappid, d.fentnum, b.fdimtype, b.forgid fdimid, b.fisincludesuborg fincludesub, f.ffieldname, f.fcontrolmode");
        sb.append(" from t_perm_userbizrole a");
        sb.append(" inner join t_perm_bizroleorg b on a.fbizroleid = b.fid");
        // Resolves the business role to general roles, whose schemes supply the field rows.
        sb.append(" inner join t_perm_bizrolecomrole c on c.fid = a.fbizroleid");
        sb.append(" inner join t_perm_rolefieldscheme d on d.froleid = c.froleid");
        sb.append(" inner join t_perm_fieldscheme e on e.fid = d.ffieldpermschemeid");
        sb.append(" inner join t_perm_fieldschemed f on f.fid = e.fid");
        sb.append(" inner join t_perm_role kk on kk.fid = c.froleid and kk.fenable='1' ");
        sb.append(" where e.ffieldfrom = '2' and e.fenable = '1' ");

        Long singleBizRoleId = req.getSingleBizRoleId();
        if (null != singleBizRoleId && singleBizRoleId.longValue() > 0) {
            // Narrows to one business role on the user binding when a positive id is given.
            sb.append(" and a.fbizroleid = ? ", new Object[] { singleBizRoleId });
        }
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            sb.appendIn(" and a.fuserid ", userIdSet.toArray());
        }
        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            sb.appendIn(" and d.fappid ", appIdSet.toArray());
        }
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            sb.appendIn(" and d.fentnum ", entityNumSet.toArray());
        }
        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            // Dimension filters act on b, matching the selected dimension columns.
            sb.appendIn(" and b.fdimtype ", dimTypeSet.toArray());
        }
        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            sb.appendIn(" and b.forgid ", dimIdSet.toArray());
        }

        // Wrapper call labelled for the user business-role scheme query.
        GetUserDimFieldPermResp resp = wrapUserDimFieldPermResult(req, "PermRoleHelper.userBizComRoleFieldFps", sb);

        long time2 = System.currentTimeMillis();
        long timeused = time2 - time1;
        // Same slow-call rule: logged only above 100 ms, under this path's own key.
        if (timeused > 100) {
            logger.info("\n{}_timeused，{}ms", "PermRoleHelper_userBizComRoleFieldFps", timeused);
        }

        return resp;
    }

}
