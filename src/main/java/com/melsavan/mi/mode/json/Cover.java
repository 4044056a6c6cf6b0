/*
 * Holds one entry of CoverBody's list as four string values, each set and read only through its
 * own setter and getter, with no checks or conversion.
 */
package com.melsavan.mi.mode.json;

public class Cover {



    /**
     * Every value, including the time and the id, is kept as text, so a caller that needs a number
     * or a date must parse it.
     */
    private String exceptRecoveryNum;
    private String modifyTime;
    private String id;
    private String status;

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setExceptRecoveryNum(String exceptRecoveryNum) {
        this.exceptRecoveryNum = exceptRecoveryNum;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public String getStatus() {
        return status;
    }

    public String getExceptRecoveryNum() {
        return exceptRecoveryNum;
    }

    public String getId() {
        return id;
    }
}
