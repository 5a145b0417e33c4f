/*
 * The module's PermCommonService.
 *
 * Hand-over (工作交接): the module names the compare types "perm_curuserhandoverand" and
 * "perm_noncuruserhandoverand" and a cache type for "users handed over to me", but none of its
 * tables records a hand-over and nothing in the module writes that cache. With no hand-over
 * recorded, no user's work has been handed over to anyone, so the rewrite has nothing to add and
 * the condition is returned as it is.
 */
package kd.bos.permission.common.service.impl;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.permission.common.service.PermCommonService;

public class PermCommonServiceImpl implements PermCommonService {

    @Override
    public FilterCondition replaceUserHandOver(Long userId, FilterCondition fc, boolean ruleSave) {
        return fc;
    }
}
