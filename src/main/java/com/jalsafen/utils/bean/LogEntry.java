/*
 * One log record made of time, type, content, operator and result strings.
 */
package com.jalsafen.utils.bean;

public class LogEntry {
	public String time;
	public String type;
	public String content;
	public String operator;
	public String result;
}
