/*
 * Common permission services, looked up through PermCommonServiceFactory. Implemented by
 * kd.bos.permission.common.service.impl.PermCommonServiceImpl.
 */
package kd.bos.permission.common.service;

import kd.bos.entity.filter.FilterCondition;

public interface PermCommonService {

    /**
     * Rewrites the filter rows that concern work handed over between users (工作交接), so that
     * they also cover the users whose work was handed over to this user.
     *
     * @param userId   the user; null means the current user
     * @param fc       the condition, may be changed in place
     * @param ruleSave true while a data rule is being saved
     * @return the condition to use
     */
    FilterCondition replaceUserHandOver(Long userId, FilterCondition fc, boolean ruleSave);
}
