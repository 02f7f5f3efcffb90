package com.jalsafen.utils.model;

public abstract class TransRecord {
    public String phoneNo;
    public String amount;
    public String createTime;
    public String status;
}
