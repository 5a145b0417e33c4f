/*
 * Extension point for custom permission-control types (dimensions): which dimension types it
 * handles, how such a type is normalised, and which control types the dimension tree shows.
 */
package kd.bos.permission.api.ext;

import java.util.Set;

import kd.bos.permission.model.perm.req.permctrltype.GetSuitableDimTypeReq;
import kd.bos.permission.model.perm.req.permctrltype.GetTreeShowFormCtrlTypeReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetSuitableDimTypeResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetTreeShowFormCtrlTypeResp;

public interface IPermCtrlTypeExt {

    /** Dimension types this extension handles; the other methods are asked only for these. */
    Set<String> getExtIdentitySet();

    /** {number, dimension entity, control-type id, control-type name} of the dimension type. */
    GetSuitableDimTypeResp getSuitableDimType(GetSuitableDimTypeReq req);

    /** Control types shown in the dimension tree of the dimension. */
    GetTreeShowFormCtrlTypeResp getTreeShowFormCtrlType(GetTreeShowFormCtrlTypeReq req);
}
