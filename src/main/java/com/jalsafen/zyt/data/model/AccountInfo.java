package com.jalsafen.zyt.data.model;

/** 注册三步中填写的商户资料。 */
public class AccountInfo {
}
