/* Stand-in for the platform (not part of the permission module): the org service over the org tree. */
package kd.bos.org.service;

import java.util.List;

import kd.bos.org.api.IOrgService;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgServiceImpl implements IOrgService {
    @Override
    public List<Long> filterOrgDuty(List<Long> orgIds, String orgViewNumber) {
        return OrgUnitServiceHelper.filterOrgDuty(orgIds, orgViewNumber);
    }
}
