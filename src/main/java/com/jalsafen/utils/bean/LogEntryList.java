/*
 * Wraps a list of LogEntry records; the list is null until assigned.
 */
package com.jalsafen.utils.bean;

import java.util.List;

public class LogEntryList {
	public List<LogEntry> entries;
}
