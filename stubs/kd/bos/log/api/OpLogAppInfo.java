/* Stand-in for the platform (not part of the permission module): one operation-log record. */
package kd.bos.log.api;

import java.util.Date;
import java.util.IllegalFormatException;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo {
    private long userID;
    private long orgID;
    private String clientType;
    private String clientIP;
    private String bizObjID;
    private String bizAppID;
    private String opDescription;
    private Date opTime;
    private String opKey;
    private String opName;
    private String status;
    private String keyWord;

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public long getOrgID() {
        return orgID;
    }

    public void setOrgID(long orgID) {
        this.orgID = orgID;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    /** The description: the template's text formatted with the arguments. */
    public void setOpDesc(MultiLangEnumBridge template, String... params) {
        String text = template == null ? null : template.getDescription();
        try {
            this.opDescription = text == null || params == null ? text : String.format(text, (Object[]) params);
        } catch (IllegalFormatException e) {
            this.opDescription = text;
        }
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opKey, String opName) {
        this.opKey = opKey;
        this.opName = opName;
    }

    public void setOpName(String btnKey, MultiLangEnumBridge name) {
        setOpName(btnKey, name == null ? null : name.getDescription());
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }
}
