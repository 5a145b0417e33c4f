/*
 * Wraps the lookup of the user ids that belong to a set of user group ids as a Callable, returning
 * the result of UserGroupHelper.getUserIdsByGroupIds unchanged.
 */
package kd.bos.permission.cache.helper.callable;

import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.UserGroupHelper;

/***
 *   根据多个用户组ID获取实际用户列表的多线程Callable任务对象
 *   
 */
public class GetUserIdsByGroupIds implements Callable {

	private static final Log logger = LogFactory.getLog(GetUserIdsByGroupIds.class);

	private Set<Long> userGroupdIdSet;

	public GetUserIdsByGroupIds(Set<Long> userGroupdIdSet) {
		this.userGroupdIdSet = userGroupdIdSet;
	}

	@Override
	public Object call() throws Exception {
		try {
			
			return UserGroupHelper.getUserIdsByGroupIds(this.userGroupdIdSet);
		} catch (Exception e) {
			// The cause goes only to this log. The rethrown KDBizException carries just the fixed
			// message and error code "0".
			logger.warn("GetUserIdsByGroupIds.call error.", e);
			throw new KDBizException(new ErrorCode("0", "GetUserIdsByGroupIds.call error."), new Object[0]);
		}
	}
}
