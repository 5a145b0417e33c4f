/*
 * Checks user lookups, picker filters, user types, password resets by direct write and by email,
 * tracking of users under permission editing, and role validity windows. seed resets the host and
 * inserts enabled user 1 with phone and email, and disabled user 2 whose phone and email are
 * single spaces; tests add rows on top. Some tests also set system properties, open sessions or
 * fill caches and the mail outbox. Each test clears the properties and outbox it changes before it
 * ends.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.login.CacheLoginData;
import kd.bos.login.utils.LocalCacheUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.MessageServiceImpl;
import kd.bos.permission.TestHost;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.callable.GetUserByIds;
import kd.bos.permission.cache.helper.callable.GetUserIdsByGroupIds;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SessionQuery;

class UserJobsTest {

    @BeforeEach
    void seed() {
        TestHost.reset(1L);
        user(1, "Ann", "1", "139", "ann@example.com");
        user(2, "Bob", "0", " ", " ");
    }

    /**
     * Writes number "U" plus id, username "u" plus id and a zh_CN name row; enable is "1" or "0".
     */
    private static void user(long id, String name, String enable, String phone, String email) {
        TestHost.sql("insert into t_sec_user (fid, fnumber, ftruename, fenable, fphone, femail, fusername)"
                + " values (?, ?, ?, ?, ?, ?, ?)", id, "U" + id, name, enable, phone, email, "u" + id);
        TestHost.sql("insert into t_sec_user_l (fid, flocaleid, ftruename) values (?, 'zh_CN', ?)", id, name);
    }

    /**
     * Collects fids into a set so assertions ignore order and duplicates.
     */
    private static Set<Long> fids(Iterable<User> users) {
        Set<Long> set = new HashSet<>();
        users.forEach(u -> set.add(u.getFid()));
        return set;
    }

    private static String acct() {
        return RequestContext.get().getAccountId();
    }

    @Test
    void profilesAndStatusInBatches() throws Exception {
        // Marks user 2 as forbidden, with user 1 as the one who disabled it and the current time.
        TestHost.sql("update t_sec_user set fisforbidden = '1', fuserdisablerid = 1, fuserdisabletime = ? where fid = 2",
                new Timestamp(System.currentTimeMillis()));
        // Of 450 requested ids only 1 and 2 exist, and only they come back; the enable map mirrors
        // fenable.
        Set<Long> many = LongStream.rangeClosed(1, 450).boxed().collect(Collectors.toSet());
        assertEquals(Set.of(1L, 2L), fids(UserHelper.getUserListBySet(many, "zh_CN")));
        assertEquals(Map.of(1L, true, 2L, false), UserHelper.getUserEnableMap(many));

        Map<Long, User> users = UserHelper.getUserInfoMapByIds(Set.of(1L, 2L, 3L), "zh_CN");
        assertEquals(Set.of(1L, 2L), users.keySet());
        User ann = users.get(1L);
        User bob = users.get(2L);
        assertEquals("Ann", ann.getFtruename());
        assertEquals("ann@example.com", ann.getFemail());
        // User 1 was never updated, yet its forbidden flag reads "0".
        assertEquals("0", ann.getFisforbidden());
        assertEquals("1", bob.getFisforbidden());
        assertEquals(1L, bob.getFuserdisablerid());
        assertNotNull(bob.getFuserdisabletime());
        // Only user 1 appears; user 2 is both disabled and forbidden.
        assertEquals(Map.of(1L, "Ann"), UserHelper.getForbiddeName(users.values()));
        assertEquals(Set.of(1L), UserHelper.getUserMap(Set.of("Ann"), "name").get("Ann").stream()
                .map(User::getFid).collect(Collectors.toSet()));

        assertEquals(Set.of(1L), UserHelper.getUserIdSet("1", null));
        assertEquals(1L, UserHelper.getUserCount(null, Set.of(2L)));

        TestHost.sql("insert into t_sec_userposition (fid, fentryid, fdptid, fposition, fispartjob) values"
                + " (1, 11, 100, 'Clerk', '0'), (1, 12, 101, 'Helper', '1'), (2, 21, 100, 'Porter', '0')");
        TestHost.sql("insert into t_sec_userposition_l (fentryid, flocaleid, fposition) values (11, 'zh_CN', 'Clerk CN')");
        // The localized position overrides "Clerk" for entry 11, and user 2, with no localized
        // row, keeps "Porter"; user 1 returns the department 100 entry with fispartjob '0', not
        // the part-time one.
        Map<Long, User> jobs = UserHelper.getUPIFullJobMapByIds(Set.of(1L, 2L), "zh_CN");
        assertEquals("Clerk CN", jobs.get(1L).getFposition());
        assertEquals(100L, jobs.get(1L).getFdptid());
        assertEquals("Porter", jobs.get(2L).getFposition());

        TestHost.sql("insert into t_sec_usergroupstaff (fuserid, fusergroupid) values (1, 500), (2, 500), (2, 501)");
        assertEquals(Set.of(500L), UserHelper.getUsrGrpId(1L));
        // The test waits on the latch given to GetUserByIds before reading its future, so that
        // task must count it down or the test hangs.
        CountDownLatch latch = new CountDownLatch(1);
        Future<?> byIds = PermThreadPools.submit(new GetUserByIds(Set.of(1L), latch, "zh_CN"), PermTaskType.PERM_GETROLEDYNMAP);
        Future<?> byGroups = PermThreadPools.submit(new GetUserIdsByGroupIds(Set.of(500L)), PermTaskType.PERM_GETROLEDYNMAP);
        latch.await();
        assertEquals(Set.of(1L), fids((List<User>) byIds.get()));
        assertEquals(Set.of(1L, 2L), byGroups.get());

        // User 1 has two sessions in the current account and user 2 one in another account; only
        // user 1 is reported, yet removal still ends user 2's session.
        SessionQuery.openSession(acct(), 1L, "web");
        SessionQuery.openSession(acct(), 1L, "mobile");
        SessionQuery.openSession("other", 2L, "web");
        assertEquals(Set.of(1L), PermCommonUtil.getAllLoginUserIds());
        assertTrue(UserHelper.removeSessionByUserId(Set.of(1L, 2L), "bye").isSuccess());
        assertFalse(SessionQuery.hasSession(2L));
    }

    @Test
    void userTypesAndTheirCombo() {
        TestHost.sql("insert into t_sec_usertype (fid, fnumber, fenable, fispreset) values (6, 'T6', '1', '1'),"
                + " (7, 'T7', '1', '0'), (8, 'T8', '0', '0')");
        TestHost.sql("insert into t_sec_usertype_l (fid, flocaleid, fname) values (6, 'zh_CN', 'Robot'),"
                + " (7, 'zh_CN', 'Staff'), (8, 'zh_CN', 'Old')");
        TestHost.sql("insert into t_sec_usertypes (fid, fbasedataid) values (1, 6), (1, 7)");
        // A user with no type rows maps to an empty set rather than being missing.
        assertEquals(Map.of(1L, Set.of("6", "7"), 2L, Set.of()), UserHelper.getUserTypeMap(Set.of(1L, 2L)));
        // Type names are joined with a full-width semicolon.
        assertEquals("Robot；Staff", UserHelper.getUserTypesStr(UserHelper.getUserDynMap(Set.of(1L)).get(1L)));
        // Disabled type 8 is left out of the map.
        assertEquals(Map.of(6L, "Robot", 7L, "Staff"), PermCommonUtil.getBosUserTypeMap());
        // The id string is split on commas, with spaces trimmed, blanks skipped, duplicates merged
        // and disabled type 8 dropped.
        assertEquals(Set.of("Staff"), PermCommonUtil.getUserTypeNameSetByIdStr("7, 8,,7"));

        ComboEdit combo = new ComboEdit();
        PermCommonUtil.buildUserTypeMulCombo(combo);
        // Only enabled types 6 and 7 become combo items.
        assertEquals(List.of("6", "7"), combo.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
    }

    @Test
    void userPickerFilters() {
        user(3, "Cid", "1", " ", " ");
        user(4, "Dan", "1", " ", " ");
        TestHost.sql("update t_sec_user set fusertype = 'ext' where fid = 3");
        TestHost.sql("update t_sec_user set fisforbidden = '1' where fid = 2");
        // The first call filters for enable "1" and leaves out type "ext", so user 3 is excluded;
        // user 1, the caller, is absent too.
        assertEquals(Set.of(4L), ids(UserHelper.getF7Users(false, null, null, null, true, Set.of("1"), null, Set.of("ext"))));
        Set<Long> exclude = new HashSet<>(Set.of(4L));
        // The exclude set passed in is mutated: the caller's id 1 is added to it, as the next
        // assertion shows.
        assertEquals(Set.of(3L), ids(UserHelper.getF7Users(false, null, null, exclude, true, null, Set.of("0"), null)));
        assertEquals(Set.of(1L, 4L), exclude);
        // No filter at all picks nobody; a plain user (no admin) is narrowed to himself.
        assertTrue(UserHelper.getF7Users(false, null, null, null, false, null, null, null).isEmpty());
        // With true then false as the first two arguments, the result narrows to the caller alone.
        assertEquals(Set.of(1L), ids(UserHelper.getF7Users(true, false, null, null, false, null, null, null)));
    }

    private static Set<Long> ids(Set<PermUser> users) {
        return users.stream().map(PermUser::getId).collect(Collectors.toSet());
    }

    @Test
    void robotAndDisabledUsersAreRefusedWithTheCallersMessage() {
        // Only user 5, linked to type 6, is returned; user 1 links to type 7.
        TestHost.sql("insert into t_sec_usertypes (fid, fbasedataid) values (5, 6), (1, 7)");
        assertEquals(List.of(5L), PermCommonUtil.getRobotIds());
        // Each refusal throws KDBizException carrying the message the caller passed, for a
        // disabled user and for an unknown id alike.
        assertEquals("no robots", assertThrows(KDBizException.class, () -> PermCommonUtil.checkRobots(5L, "no robots")).getMessage());
        PermCommonUtil.checkRobots(1L, "no robots");
        PermCommonUtil.checkUserEnable(1L, "disabled");
        assertEquals("disabled", assertThrows(KDBizException.class, () -> PermCommonUtil.checkUserEnable(2L, "disabled")).getMessage());
        assertEquals("unknown", assertThrows(KDBizException.class, () -> PermCommonUtil.checkUserEnable(99L, "unknown")).getMessage());
    }

    @Test
    void resetPasswordsClearLoginCachesAndForceOffline() {
        // The reset password comes from this property; it is cleared right after resetPssw so
        // other tests see no value.
        System.setProperty("user.initPassword", "Init#123");
        TestHost.sql("update t_sec_user set fpassword = 'old'");
        // Seeds wrong-password and change counters, login cache entries keyed by username and by
        // phone, and sessions for both users, so the test can check which of them the reset
        // clears.
        StrategeUtils.addPasswordWrongTimes(new Account(acct(), "tenant"), "1", "WEB");
        StrategeUtils.addChangePswTimes("1");
        LocalCacheUtils.put("u1s_login_password", "x");
        LocalCacheUtils.put("139s_login_password", "x");
        SessionQuery.openSession(acct(), 1L, "web");
        SessionQuery.openSession(acct(), 2L, "web");

        Map<Long, User> users = UserHelper.getUserInfoMapByIds(Set.of(1L, 2L), "zh_CN");
        PermResult result = UserHelper.resetPssw(users);
        System.clearProperty("user.initPassword");

        // Code 0 even though user 2 was skipped: only user 1 gets the digested password, cleared
        // caches, zeroed counters and a closed session.
        assertEquals(0, result.getCode());
        // User 2 is named with its number after a message key.
        assertEquals("\nUserHelper_3 [Bob U2]", result.getMsg());
        assertEquals(UserServiceHelper.digest("Init#123"), password(1));
        assertEquals("old", password(2));
        assertNull(LocalCacheUtils.get("u1s_login_password"));
        assertNull(LocalCacheUtils.get("139s_login_password"));
        assertEquals(0, StrategeUtils.getPasswordWrongTimes(new Account(acct(), "tenant"), "1", "WEB"));
        assertEquals(0, StrategeUtils.getChangePswTimes("1"));
        assertFalse(SessionQuery.hasSession(1L));
        assertTrue(SessionQuery.hasSession(2L));
    }

    /**
     * Reads the stored password straight from the table, bypassing the helpers under test.
     */
    private static String password(long userId) {
        return DB.query(DBRoute.base, "select fpassword from t_sec_user where fid = ?",
                new Object[]{userId}, rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void aUserThatFailsIsReportedBesideThoseReset() {
        // User 9 has no row, so user 1 is reset and 9 is reported, giving partial code 1 with the
        // error text.
        Map<Long, User> users = new HashMap<>(UserHelper.getUserInfoMapByIds(Set.of(1L), "zh_CN"));
        users.put(9L, new User(9L, "Gone", "U9", "1", "", "u9"));
        PermResult partial = UserHelper.resetPssw(users);
        assertEquals(1, partial.getCode());
        assertEquals("\nGone U9：user 9 does not exist", partial.getMsg());
        users.remove(1L);
        // With only the missing user, or with an empty map, the result is a failure; an empty
        // session set fails too.
        assertFalse(UserHelper.resetPssw(users).isSuccess());
        assertFalse(UserHelper.resetPssw(Map.of()).isSuccess());
        assertFalse(UserHelper.removeSessionByUserId(Set.of(), "bye").isSuccess());
    }

    @Test
    void resetMailsOnePerUserPerMinute() {
        // The outbox is cleared at the start and end so counts refer to this test only.
        MessageServiceImpl.clearOutbox();
        user(3, " ", "1", " ", "nameless@example.com");
        Map<Long, User> users = UserHelper.getUserInfoMapByIds(Set.of(1L, 2L, 3L), "zh_CN");

        // One mail goes out, to user 1; user 2 is named in the message, and user 3 appears in
        // neither the message nor the data.
        PermResult first = PermEmailHelper.resetPwdByEmail(users);
        assertEquals(1, first.getCode());
        assertEquals("PermEmailHelper_1 [Bob]\n", first.getMsg());
        assertEquals(Set.of(1L), ((Map<?, ?>) first.getData()).keySet());
        List<EmailInfo> outbox = MessageServiceImpl.outbox();
        assertEquals(1, outbox.size());
        assertEquals(List.of("ann@example.com"), outbox.get(0).getReceiver());
        Matcher link = Pattern.compile("http://localhost:8080/login\\.html\\?userKey=(\\w+)&accountId=" + acct()).matcher(outbox.get(0).getContent());
        assertTrue(link.find());
        // The link's userKey maps to user id "1" in the "resetpwd" store, and "findPswByEmail_"
        // plus the user id maps to the account.
        assertEquals("1", CacheLoginData.getAttribute("resetpwd", "findPswByEmail_" + link.group(1)));
        assertEquals(acct(), CacheLoginData.getAttribute("resetpwd", "findPswByEmail_1"));

        Map<Long, User> ann = Map.of(1L, users.get(1L));
        // A second request within the minute is refused and sends no mail.
        PermResult again = PermEmailHelper.resetPwdByEmail(ann);
        assertFalse(again.isSuccess());
        assertEquals("PermEmailHelper_5 [Ann]\n", again.getMsg());
        assertEquals(1, MessageServiceImpl.outbox().size());

        // Backdates user 1's last-send time by 61,000 ms, past the 60-second window, so the next
        // request goes through.
        CacheMrg.putCache(CacheMrg.getType4ResetPwdByEmail(), "1",
                SerializationUtils.toJsonString(new Date(System.currentTimeMillis() - 61_000)));
        // a minute later it goes out again; the account's configured link lifetime (0 minutes) applies
        System.setProperty("login." + acct() + ".email_expire_interval", "0");
        assertEquals("PermEmailHelper_3", PermEmailHelper.resetPwdByEmail(ann).getMsg());
        System.clearProperty("login." + acct() + ".email_expire_interval");
        assertEquals(2, MessageServiceImpl.outbox().size());
        Matcher second = Pattern.compile("userKey=(\\w+)&").matcher(MessageServiceImpl.outbox().get(1).getContent());
        assertTrue(second.find());
        // With a 0-minute lifetime the new key is not stored.
        assertNull(CacheLoginData.getAttribute("resetpwd", "findPswByEmail_" + second.group(1)));
        MessageServiceImpl.clearOutbox();
    }

    @Test
    void usersWhosePermissionsAreBeingEdited() {
        // Adds merge into one set, delete removes single ids, and clearing the cache type empties
        // it.
        UserHelper.addEditingPermUserId(List.of("1", "2"));
        UserHelper.addEditingPermUserId(List.of("3"));
        assertEquals(Set.of("1", "2", "3"), UserHelper.getEditingPermUserId());
        UserHelper.delEditingPermUserId(List.of("2"));
        assertEquals(Set.of("1", "3"), UserHelper.getEditingPermUserId());
        CacheMrg.clearType4EditingPermUserId();
        assertEquals(Set.of(), UserHelper.getEditingPermUserId());
    }

    @Test
    void roleValidityWindowsAndCacheLifetimes() {
        // Truncated to whole seconds so Timestamp values round-trip equal to Date values.
        long now = System.currentTimeMillis() / 1000 * 1000;
        TestHost.sql("insert into t_perm_role (fid, fenable) values ('r1', '1'), ('r2', '0')");
        // Role r1: org 100 runs from +1h to +24h, org 101 from +3h to +20h, and org 102 began a
        // minute ago; r2 is disabled.
        userRole("r1", 100, now + 3_600_000, now + 86_400_000);
        userRole("r1", 101, now + 10_800_000, now + 72_000_000);
        userRole("r1", 102, now - 60_000, now + 300_000_000);
        userRole("r2", 100, now + 60_000, now + 120_000);
        // With no filter the earliest future start is +1h, so neither 102's past start nor
        // disabled r2's +1 minute start is chosen.
        assertEquals(new Date(now + 3_600_000), UserHelper.getCommRoleMinStartTimeByUserId(1L, null, null, null));
        assertEquals(new Date(now + 10_800_000), UserHelper.getCommRoleMinStartTimeByUserId(1L, "DIM_ORG", List.of(101L), "0"));
        // The earliest end is 101's +20h; disabled r2's +2 minute end is not used.
        assertEquals(new Date(now + 72_000_000), UserHelper.getCommRoleMinEndTimeByUserId(1L, null, null, null));
        // Org 102 alone gives null because its window has already started.
        assertNull(UserHelper.getCommRoleMinStartTimeByUserId(1L, null, List.of(102L), null));

        Date past = new Date(now - 1000);
        // future is now plus 150,500 ms.
        Date future = new Date(now + 90_500 + 60_000);
        assertTrue(PermCommonUtil.isInValidateTime(past, future));
        assertFalse(PermCommonUtil.isInValidateTime(past, past, future));
        assertTrue(PermCommonUtil.isExpireTime(null, past));
        // From now+60,000 to future is 90,500 ms, which gives 90 whole seconds with the fraction
        // dropped.
        int left = PermCommonUtil.calcRemainExpireTime(new Date(now + 60_000), future);
        assertEquals(90, left);
        assertEquals(CacheMrg.getExpireTime(), PermCommonUtil.calcRemainExpireTime(past));
        // 200,000,000,000 ms ahead is about 2,315 days; like a past date, it falls back to
        // CacheMrg.getExpireTime().
        assertEquals(CacheMrg.getExpireTime(), PermCommonUtil.calcRemainExpireTime(new Date(now + 200_000_000_000L)));
        // With checking on and the end before the start, both messages come back in order: the end
        // must be after now, and the start must be before the end.
        assertEquals(List.of("“失效时间”需大于当前时间。", "“生效时间”需小于“失效时间”。"),
                PermCommonUtil.checkValidateTime(future, past, Map.of("enableValidateTime", true)));
        assertEquals(List.of(), PermCommonUtil.checkValidateTime(future, past, Map.of("enableValidateTime", false)));
    }

    /**
     * Inserts a row for user 1 on DIM_ORG without sub-orgs, with the window stored as Timestamps.
     */
    private static void userRole(String roleId, long orgId, long start, long end) {
        TestHost.sql("insert into t_perm_userrole (fuserid, froleid, forgid, fdimtype, fisincludesuborg, fstarttime, fendtime)"
                + " values (1, ?, ?, 'DIM_ORG', '0', ?, ?)", roleId, orgId, new Timestamp(start), new Timestamp(end));
    }
}
