/*
 * Wraps a lookup of user information for a set of user ids and a language string as a Callable, so
 * it can run on another thread and return whatever UserHelper.getUserInfoByIds yields. Any failure
 * is logged and rethrown as a KDBizException with error code "0".
 */
package kd.bos.permission.cache.helper.callable;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.UserHelper;

/***
 *   根据ids获取用户信息的多线程Callable任务对象
 *   
 */
public class GetUserByIds implements Callable {

	private static final Log logger = LogFactory.getLog(GetUserByIds.class);

	private Set<Long> userIds;

	private CountDownLatch countDownLatch;

	private String langStr;

	/**
	 * The latch may be null. When it is given, the caller is expected to size it to the number of
	 * tasks it submits.
	 */
	public GetUserByIds(Set<Long> userIds, CountDownLatch countDownLatch, String langStr) {
		this.userIds = userIds;
		this.countDownLatch = countDownLatch;
		this.langStr = langStr;
	}

	@Override
	public Object call() throws Exception {
		try {
			return UserHelper.getUserInfoByIds(userIds, langStr);
		} catch (Exception e) {
			logger.warn("GetUserByIds.call error.", e);
			throw new KDBizException(new ErrorCode("0", "GetUserByIds.call error."), new Object[0]);
		} finally {
			// This runs after both the return and the throw, so one failed task still counts down
			// and never leaves a thread waiting on the latch blocked.
			if (null != this.countDownLatch) {
				this.countDownLatch.countDown();
			}
		}
	}
}
