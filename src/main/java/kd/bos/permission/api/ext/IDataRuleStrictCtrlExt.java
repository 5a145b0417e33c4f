/*
 * Extension point, found through java.util.ServiceLoader: may switch strict data-rule control off
 * for an entity. Any implementation answering false wins.
 */
package kd.bos.permission.api.ext;

public interface IDataRuleStrictCtrlExt {

    boolean needStrictCtrl(String entityNum);
}
