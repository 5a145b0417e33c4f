/* Stand-in for the platform (not part of the permission module): the org service. */
package kd.bos.org.api;

import java.util.List;

public interface IOrgService {
    List<Long> filterOrgDuty(List<Long> orgIds, String orgViewNumber);
}
