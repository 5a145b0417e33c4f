/* Stand-in for the platform (not part of the permission module): handles one batch of BaseBatchHandler. */
package kd.bos.base.utils;

import java.util.List;

public interface IBaseBatchHandler {
    @SuppressWarnings("rawtypes")
    void Handle(List list);
}
