/* Stand-in for the platform (not part of the permission module): a user's departments and password.
   A user joins the departments of his t_sec_user position rows (t_sec_userposition.fdptid) and is in
   charge of those flagged fisincharge = '1'. changePsw resets each user's password in t_sec_user to the
   initial password (system property "user.initPassword", else a random one), stored as a SHA-256 hex
   digest in fpassword, and reports back through each UserParam. */
package kd.bos.servicehelper.user;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.login.utils.StringUtils;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.org.OrgServiceHelper;

public class UserServiceHelper {

    private static List<Long> departments(long userId, boolean inChargeOnly) {
        String sql = "select fdptid from t_sec_userposition where fid = ?" + (inChargeOnly ? " and fisincharge = '1'" : "");
        Set<Long> orgs = DB.query(DBRoute.base, sql, new Object[]{userId}, rs -> {
            Set<Long> set = new LinkedHashSet<>();
            while (rs.next()) {
                set.add(rs.getLong(1));
            }
            return set;
        });
        return new ArrayList<>(orgs);
    }

    public static List<Long> getInchargeOrgs(long userId, boolean includeSub) {
        List<Long> orgs = departments(userId, true);
        return includeSub ? new ArrayList<>(OrgServiceHelper.getAllSubordinateOrgs(orgs, true)) : orgs;
    }

    public static List<Long> getOrgsUserJoin(long userId) {
        return departments(userId, false);
    }

    public static void changePsw(List<UserParam> users) {
        if (users == null) {
            return;
        }
        for (UserParam user : users) {
            String password = System.getProperty("user.initPassword");
            if (password == null || password.isEmpty()) {
                password = StringUtils.randomWord(12);
            }
            int rows = user.getId() == null ? 0 : DB.update(DBRoute.base,
                    "update t_sec_user set fpassword = ? where fid = ?", new Object[]{digest(password), user.getId()});
            user.setSuccess(rows > 0);
            user.setMsg(rows > 0 ? null : "user " + user.getId() + " does not exist");
        }
    }

    /** The stored form of a password: its SHA-256 digest in hex. */
    public static String digest(String password) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new KDException(e.getMessage());
        }
    }
}
