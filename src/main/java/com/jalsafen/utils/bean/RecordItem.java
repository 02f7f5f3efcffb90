/*
 * One record with an id, name, time, type and remark, all as strings.
 */
package com.jalsafen.utils.bean;

public class RecordItem {
	public String recordName;
	public String recordTime;
	public String recordType;
	public String recordRemark;
	public String recordId;
}
