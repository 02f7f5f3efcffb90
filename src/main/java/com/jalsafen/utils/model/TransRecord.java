/*
 * Abstract transaction record holding display values plus the header inputs a request frame needs;
 * getBytes supplies the business body.
 */
package com.jalsafen.utils.model;

public abstract class TransRecord {
    public String phoneNo;
    public String amount;
    public String createTime;
    public String status;
    /** 报文头：操作员号（域2）、登录密钥（域3）、手机识别码（域5）与 MAC 密钥。 */
    public String operatorCode;
    public String loginKey;
    public String field5;
    public String macKey;

    /** 业务数据（域4）。 */
    public abstract byte[] getBytes();
}
