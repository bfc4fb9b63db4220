/*
 * Plain serializable holder for values from a login or startup response, such as a server time,
 * status codes, an update download link, a version number and a code string. Its only logic is
 * isForceUpdate, which reads the status field, so callers set status before asking whether an
 * update is forced.
 */
package com.talbeto.fish.data;

import java.io.Serializable;

public class LoginData implements Serializable {

    private long currentTime;
    private int registerStatus=0;

    public int getRegisterStatus() {
        return registerStatus;
    }

    public void setRegisterStatus(int registerStatus) {
        this.registerStatus = registerStatus;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }
    private int status = 0;
    private String upUrl;//更新链接下载
    private int versionNumber;//版本号

    public String getSpecialCode() {
        return specialCode;
    }

    public void setSpecialCode(String specialCode) {
        this.specialCode = specialCode;
    }

    private String specialCode;

    public String getUpUrl() {
        return upUrl;
    }

    public void setUpUrl(String upUrl) {
        this.upUrl = upUrl;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Only the value 1 counts as forced. The default 0 and any other value return false.
     */
    public boolean isForceUpdate() {
        return status == 1;
    }
}
