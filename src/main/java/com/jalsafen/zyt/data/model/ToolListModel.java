package com.jalsafen.zyt.data.model;

/** 登录用户的工具与费率列表。 */
public class ToolListModel {
}
