/* Stand-in for the platform (not part of the permission module): the parameter service. */
package kd.bos.param.service;

import kd.bos.param.ParameterOrgUtils;

public class ParameterHelperServiceImpl implements IParameterHelperService {
    @Override
    public long getParamRootOrgId() {
        return ParameterOrgUtils.getParamRootOrgId();
    }
}
