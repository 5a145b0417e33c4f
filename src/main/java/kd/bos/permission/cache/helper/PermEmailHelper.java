/*
 * Sends password-reset emails to users and limits each user to one mail per minute.
 * resetPwdByEmail walks the given users and skips those with no true name. It reports users with
 * no email or a send within the last minute. For the rest it builds a one-time link through
 * getFindPwdUrl, which stores the link's random key in the login cache for the configured expiry,
 * and sends a plain-text mail. After the loop, the send time of every user who got mail is written
 * in one batch to the CacheMrg reset-by-email cache, which canSendEmailNow reads on the next call.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.user.ConfigureationService;
import kd.bos.login.utils.StringUtils;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.IMessageService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.service.ServiceFactory;
import kd.bos.url.UrlService;

public class PermEmailHelper {

	private static final Log logger = LogFactory.getLog(PermEmailHelper.class);

    /**
     * Sends one plain-text mail to a single receiver through the IMessageService; any exception
     * from the service reaches the caller, and resetPwdByEmail catches it per user.
     */
    public static void sendEmail(String email,String title,String content) {
        IMessageService service = (IMessageService)ServiceFactory.getService("IMessageService");
        EmailInfo emailInfo = new EmailInfo();
        emailInfo.setContentMimeType("TEXT");
        List<String> receivers = new ArrayList<>();
        receivers.add(String.valueOf(email));
        emailInfo.setReceiver(receivers);
        emailInfo.setTitle(title);
        emailInfo.setContent(content);
        service.sendEmail(emailInfo);
    }
    
    /**
     * 获取重置密码的url <br>
     * @param userId 用户id <br>
     * @return <br>string
     */
    private static String getFindPwdUrl(String userId)
    {
        // 1、取得链接
        int emailExpire = getEmailExpire();

        // The random key goes both into the link and into the cache, so the key in the link leads
        // back to the user id.
        String key = StringUtils.randomWord(128);
        String domainurl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantId());
        // The trailing slash is dropped so that appending "/login.html" does not produce a double
        // slash.
        if (kd.bos.util.StringUtils.isNotEmpty(domainurl) && domainurl.endsWith("/"))
        {
            domainurl = domainurl.substring(0, domainurl.length() - 1);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(domainurl).append("/login.html?userKey=").append(key).append("&accountId=")
            .append(RequestContext.get().getAccountId()).append("&language=").append(RequestContext.get().getLang())
            .append("#findPassword");

        // Two entries share the lifetime 60 * emailExpire, which is 300 with the default of 5: one
        // maps the key to the user id, the other maps the user id to the current account id.
        CacheLoginData.setAttribute("resetpwd", "findPswByEmail_" + key, userId, 60 * emailExpire);
        CacheLoginData.setAttribute("resetpwd", "findPswByEmail_" + userId,
            RequestContext.get().getAccountId(), 60 * emailExpire);
        return sb.toString();
    }

    /**
     * Returns fail for a null or empty map. It returns ok with a localized message when no error
     * line was collected, fail with the collected lines when nobody got mail, and otherwise code 1
     * with the lines and the map of users who were mailed. Users with an empty true name add no
     * error line, so a map holding only such users returns ok.
     */
    public static PermResult resetPwdByEmail(Map<Long, User> userInfoMap) {
        try {
			if (null == userInfoMap || userInfoMap.isEmpty()) {
				return PermResult.fail("userInfoMap is empty");
			}
			Collection<User> userColl = userInfoMap.values();
			StringBuilder errorMsg = new StringBuilder();
			String title = ResManager.getKDString("PermEmailHelper_0", "bos-permission-cache", new Object[0]);
			
			Map<Long, User> successUserinfoMap = new HashMap<>(20);
			boolean hasSendSuccessFlag = false;
			
			String email;
			String content;
			String url;
			errorMsg = new StringBuilder();
			for (User user : userColl) {
				Long userId = user.getFid();
				String name = user.getFtruename();
				if (kd.bos.util.StringUtils.isEmpty(name)) {
					continue;
				}
				email = user.getFemail();
				if (kd.bos.util.StringUtils.isEmpty(email)) {
					errorMsg.append(ResManager.getKDString(
							"PermEmailHelper_1",
							"bos-permission-cache", new Object[] { name }))
							.append("\n");
					continue;
				}
				// Users mailed less than a minute ago get an error line and no new link.
				boolean canSendNow = canSendEmailNow(userId);
				if (!canSendNow) {
					errorMsg.append(ResManager.getKDString(
							"PermEmailHelper_5",
							"bos-permission-cache", new Object[] { name }))
							.append("\n");
					continue;
				}

				url = getFindPwdUrl(String.valueOf(user.getFid()));
				// 3、内容
				content = ResManager.getKDString(
						"PermEmailHelper_4",
						"bos-permission-cache", new Object[] {
								name, url, url });

				// Each send has its own try, so one failing receiver does not stop the others; the
				// error line carries the user's name and the exception message.
				try {
					sendEmail(email, title, content);
					hasSendSuccessFlag = true;
					successUserinfoMap.put(user.getFid(), user);
				} catch (Exception e) {
					logger.error(e);
					errorMsg.append(ResManager
							.getKDString(
									"PermEmailHelper_2",
									"bos-permission-cache", new Object[] { name,
											e.getMessage() })).append("\n");
				}
			}
			// Times are recorded only after the loop and only for successful users, so users who
			// failed or were throttled can try again at once.
			setSendEmailTimeToCache(successUserinfoMap.keySet());
			if (errorMsg.length() == 0) {
				return PermResult.ok(new StringBuilder(ResManager
						.getKDString("PermEmailHelper_3",
								"bos-permission-cache", new Object[0])));
			}
			if (!hasSendSuccessFlag) {
				return PermResult.fail(errorMsg);
			}
			return new PermResult(1, errorMsg.toString(), successUserinfoMap);
		} catch (Exception e) {
			logger.warn("UserHelper.resetPwdByEmail error", e);
			return PermResult.fail(e.getMessage());
		}

    }
    
    /**
     * The cached value is a JSON-serialized Date of the last send. Sending is allowed when there
     * is no entry, when at least one minute has passed, or when parsing throws. Example: last send
     * at 10:00:30 gives 10:01:30, so a call at 10:01:00 is refused and one at 10:01:30 is allowed.
     */
    private static boolean canSendEmailNow(Long userId) {
        String type = CacheMrg.getType4ResetPwdByEmail();
        String time = CacheMrg.getCache(type, String.valueOf(userId));

        try {
            if (!kd.bos.util.StringUtils.isNotEmpty(time)) {
                return true;
            }
            Date lastTime = (Date) SerializationUtils.fromJsonString(time, Date.class);
            
            Date validateTime = DateUtil.addDateMinutes(lastTime, 1);
            Date now = new Date();
            if(now.getTime() >= validateTime.getTime())
            {
                return true;
            }
            return false;

        }
        catch (Exception e) {
            logger.error(e);
        }
        return true;
    }

    private static void setSendEmailTimeToCache(Set<Long> userIds) {
        if (userIds == null || userIds.isEmpty())
            return;
        String type = CacheMrg.getType4ResetPwdByEmail();
        // The whole map is read, a timestamp is added for each id, and the map is written back, so
        // entries of other users are kept; all ids in one call get the same timestamp.
        Map<String, String> sendEmailTimeMap = CacheMrg.getCache(type);
        if (sendEmailTimeMap == null) {
            sendEmailTimeMap = new HashMap<>(20);
        }
        Date now = new Date();
        String nowStr = SerializationUtils.toJsonString(now);
        for (Long userId : userIds) {
            sendEmailTimeMap.put(String.valueOf(userId), nowStr);
        }
        CacheMrg.putCache(type, sendEmailTimeMap);
    }

    /**
     * 获取邮件到期时间间隔 <br>
     * @return <br>int
     */
    private static int getEmailExpire()
    {
        // 如果配置有时间，以配置为准
        Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        // Defaults to 5 when the account has no common parameters or no email_expire_interval; a
        // configured value is parsed with Integer.parseInt, so a non-numeric value throws.
        Integer val = 5;
        Map<String, Object> map = ConfigureationService.getCommonParameters(currentCenter);
        if (map == null)
        {
            return val;
        }
        Object expireInterval = map.get("email_expire_interval");
        if (expireInterval != null)
        {
            val = Integer.parseInt(expireInterval.toString());
        }
        return val;
    }
}
