/* Stand-in for the platform (not part of the permission module): the parameter service. */
package kd.bos.param.service;

public interface IParameterHelperService {
    long getParamRootOrgId();
}
