/*
 * Extension point for the message shown when a special data permission (operation rule) refuses
 * an operation. OperationRuleObjCache gives the default message.
 */
package kd.bos.permission.api.ext;

import kd.bos.permission.model.perm.specialdataperm.SpecialDataPermPromptArgs;

public interface ISpecialDataPermExt {

    String getSpecialDataPermPrompt(SpecialDataPermPromptArgs args);
}
